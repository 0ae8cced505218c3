package com.gallerex.messenger.chat.delivery;

/**
 * Only STATUS_OK makes isSuccess true; both failure values make it false.
 */
public enum DeliveryStatus {
  /** A status indicating that the request was successfully processed. */
  STATUS_OK,
  STATUS_FAILED_NETWORK,
  STATUS_FAILED_AIRPLANE_MODE
}

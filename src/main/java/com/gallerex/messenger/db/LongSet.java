package com.gallerex.messenger.db;

import java.util.HashSet;

/**
 * Set of IDs.
 */
public class LongSet extends HashSet<Long> {}

// Stand-in for the obfuscated google-http-client JSON factory (com.google.api.client.json
// JsonFactory implementation); it hands on to google-http-client-gson's GsonFactory.
package com.google.api.a.c.a;

import com.google.api.client.json.gson.GsonFactory;

public class a_2 extends GsonFactory {
}

// Stand-in for the Facebook SDK's GraphResponse: the response a GraphRequest callback receives (no fields are read).
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}

// Part of the stand-in server (see StubServer): the sport sites the uploads go to.
package com.lanmelix.stubserver;

import com.sun.net.httpserver.HttpServer;

class SportSites {
    static void register(HttpServer server) {
    }
}

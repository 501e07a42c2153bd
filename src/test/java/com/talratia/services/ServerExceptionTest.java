package com.talratia.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ServerException.parse: the server's error form "message (nnn)" and text that is not in it. */
public class ServerExceptionTest {

    @Test
    public void parse() {
        ServerException e = ServerException.parse("Store not found (404)");
        assertEquals("Store not found", e.getMessage());
        assertEquals(404, e.getStatusCode());
        assertEquals(500, ServerException.parse("Server error (500)").getStatusCode());
        // A code needs one space before it and exactly three digits at the end; otherwise the
        // whole text stays and the code is -1.
        for (String other : new String[] {"Oops (40)", "Oops(404)", "(404) first", "Oops (4041)"}) {
            e = ServerException.parse(other);
            assertEquals(other, e.getMessage());
            assertEquals(-1, e.getStatusCode());
        }
    }
}

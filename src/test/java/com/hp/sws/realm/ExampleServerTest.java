/*
 * Adds a user with the dbmmanage script, starts Tomcat from the local tomcat directory and checks
 * the status codes of the admin page under different Basic credentials. The user is added before
 * the server starts, every check opens a fresh connection through status, and the server is
 * stopped in finally even when an assertion fails.
 */
package com.hp.sws.realm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.apache.catalina.startup.Catalina;
import org.junit.Test;

public class ExampleServerTest {
    static int status( String credentials ) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL( "http://127.0.0.1:8080/admin/index.html" ).openConnection();
        if ( credentials != null ) {
            // Basic credentials are the Base64 of the UTF-8 text "user:password"; a null argument
            // sends no Authorization header.
            c.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes( "UTF-8" ) ) );
        }
        // A 401 comes back as a return value here, not as an exception, so refusals can be
        // asserted like successes.
        return c.getResponseCode();
    }

    @Test
    public void adminPageAdmitsSwsAdminAndTomcatUsers() throws Exception {
        assertEquals( 0, new ProcessBuilder( "stubs/dbmmanage", "tomcat/conf/admin", "adduser", "swsadmin", "secret" ).start().waitFor() );
        String base = new File( "tomcat" ).getAbsolutePath();
        // Both properties must be set before Catalina is created so it loads its conf from the
        // tomcat directory.
        System.setProperty( "catalina.base", base );
        System.setProperty( "catalina.home", base );
        Catalina catalina = new Catalina();
        catalina.start();
        try {
            assertEquals( 200, status( "swsadmin:secret" ) );
            assertEquals( 401, status( "swsadmin:wrong" ) );
            // The tomcat user is not added by this test, so this login relies on the server's own
            // configuration.
            assertEquals( 200, status( "tomcat:tomcat" ) );
            assertEquals( 401, status( null ) );
        } finally {
            catalina.stop();
        }
    }
}

/*
 * Tests HpSwsAdminRealm against a user database that the dbmmanage script fills with alice once,
 * before any test runs. Each test builds a fresh realm through the realm helper from a script path
 * and a database path, then calls authenticate. A success is checked as a GenericPrincipal with
 * its name and roles. Every refusal, whether a bad password, an unknown or empty name, a missing
 * script or a missing database, is expected as null rather than an exception.
 */
package com.hp.sws.realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.apache.catalina.realm.GenericPrincipal;
import org.junit.BeforeClass;
import org.junit.Test;

public class HpSwsAdminRealmTest {
    static final String DB = "target/realm-test/admin";

    @BeforeClass
    public static void addUser() throws Exception {
        // The directory must exist before the script writes the database into it; the boolean
        // result is ignored, so a directory left by an earlier run does no harm.
        new File( "target/realm-test" ).mkdirs();
        assertEquals( 0, new ProcessBuilder( "stubs/dbmmanage", DB, "adduser", "alice", "secret" ).start().waitFor() );
    }

    static HpSwsAdminRealm realm( String dbmManagePath, String userDbPath ) {
        HpSwsAdminRealm realm = new HpSwsAdminRealm();
        realm.setDbmManagePath( dbmManagePath );
        realm.setUserDbPath( userDbPath );
        return realm;
    }

    @Test
    public void adminLogsInWithEachConfiguredRoleOnce() {
        HpSwsAdminRealm realm = realm( "stubs/dbmmanage", DB );
        // Spaces are trimmed and the repeated admin is dropped, so the principal gets admin and
        // manager once each, in first-seen order.
        realm.setAdminRoles( "admin, manager,admin" );
        GenericPrincipal p = (GenericPrincipal) realm.authenticate( "alice", "secret" );
        assertEquals( "alice", p.getName() );
        assertArrayEquals( new String[] { "admin", "manager" }, p.getRoles() );
    }

    @Test
    public void withoutAdminRolesTheDefaultRolesAreGranted() {
        // No setAdminRoles call here, yet admin and manager are still expected.
        GenericPrincipal p = (GenericPrincipal) realm( "stubs/dbmmanage", DB ).authenticate( "alice", "secret" );
        assertArrayEquals( new String[] { "admin", "manager" }, p.getRoles() );
    }

    @Test
    public void refusals() {
        assertNull( realm( "stubs/dbmmanage", DB ).authenticate( "alice", "wrong" ) );
        assertNull( realm( "stubs/dbmmanage", DB ).authenticate( "bob", "secret" ) );
        assertNull( realm( "stubs/dbmmanage", DB ).authenticate( "", "secret" ) );
        // A script path that does not exist must give null, not an exception.
        assertNull( realm( "target/no-dbmmanage", DB ).authenticate( "alice", "secret" ) );
        assertNull( realm( "stubs/dbmmanage", "target/realm-test/missing" ).authenticate( "alice", "secret" ) );
    }
}

/*
 * Authenticates a user name and password against up to two configured sources in turn: a user
 * database queried through an external dbmmanage command, or the user database handled by the
 * Tomcat UserDatabaseRealm superclass. authenticate tries the primary method and falls back to the
 * secondary only when the primary yields no principal. For the external source, swsAuthenticate
 * runs the command, parses its last output line as user and crypt hash, checks the password with
 * UnixCrypt, and grants the roles parsed from adminRoles. setAdminRoles, which the constructor
 * also calls, is the only code that fills the roles vector.
 */
package com.hp.sws.realm;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.UserDatabaseRealm;
import org.apache.commons.codec.digest.UnixCrypt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HpSwsAdminRealm extends UserDatabaseRealm {
    private static final Log log = LogFactory.getLog( HpSwsAdminRealm.class );

    /**
     * Fixed descriptor string handed out by getInfo.
     */
    protected final String info = "com.hp.sws.realm.HpSwsAdminRealm/1.0";
    protected static final String name = "HpSwsAdminRealm";
    /**
     * Role tokens parsed from adminRoles; it may hold duplicates, which are dropped only when a
     * principal is built.
     */
    private Vector               roles              = new Vector();
    /**
     * Program path and its first argument, the database path, both used in the command that
     * swsAuthenticate runs.
     */
    private String  dbmmanagePath = "/usr/internet/httpd/bin/dbmmanage";
    private String  userDbPath = "/usr/internet/httpd/userdb/admin";
    private String  adminRoles = "admin,manager";
    /**
     * Recognised values are "swsAdmin" and "tomcatUserDatabase", compared ignoring case; any other
     * value, including the empty default of the secondary, makes that step do nothing.
     */
    private String primaryAuthMethod = "swsAdmin";
    private String secondaryAuthMethod = "";

    public HpSwsAdminRealm() {
        // grant the default admin roles when adminRoles is not set
        setAdminRoles( adminRoles );
    }

    public String getInfo() {
        return(info);
    }

    public String getAdminRoles() {
        return adminRoles;
    }

    public void setAdminRoles( String adminRoles ) {
        this.adminRoles = adminRoles;
        // parse the role list into the vector of roles
        roles.clear();
        // Both comma and space separate roles and empty tokens are skipped, so "admin, manager"
        // and "admin,,manager" both give admin and manager.
        StringTokenizer st = new StringTokenizer( adminRoles, ", " );
        while ( st.hasMoreTokens() ) {
            roles.add( st.nextToken() );
        }
    }

    public String getDbmManagePath() {
        return dbmmanagePath;
    }

    public void setDbmManagePath( String path ) {
        dbmmanagePath = path;
    }

    public String getUserDbPath() {
        return userDbPath;
    }

    public void setUserDbPath( String path ) {
        userDbPath = path;
    }

    public String getPrimaryAuthMethod() {
        return primaryAuthMethod;
    }

    public void setPrimaryAuthMethod( String method ) {
        primaryAuthMethod = method;
    }

    public String getSecondaryAuthMethod() {
        return secondaryAuthMethod;
    }

    public void setSecondaryAuthMethod( String method ) {
        secondaryAuthMethod = method;
    }

    public Principal authenticate(String username, String password) {
        Principal p = null;

        // When the primary method names neither source, p stays null and only the secondary method
        // can authenticate.
        if ( primaryAuthMethod.equalsIgnoreCase( "swsAdmin" ) ) {
            if ( log.isDebugEnabled() ) {
                log.debug( "Trying authentication via SWS admin database" );
            }
            p = swsAuthenticate( username, password );
        } else if ( primaryAuthMethod.equalsIgnoreCase( "tomcatUserDatabase" ) ) {
            if ( log.isDebugEnabled() ) {
                log.debug( "Trying authentication via Tomcat user database" );
            }
            p = super.authenticate( username, password );
        }

        // The fallback runs only on failure; if both methods name the same source, the same check
        // is simply repeated.
        if ( p == null ) {
            if ( secondaryAuthMethod.equalsIgnoreCase( "swsAdmin" ) ) {
                if ( log.isDebugEnabled() ) {
                    log.debug( "Trying authentication via SWS admin database" );
                }
                p = swsAuthenticate( username, password );
            } else if ( secondaryAuthMethod.equalsIgnoreCase( "tomcatUserDatabase" ) ) {
                if ( log.isDebugEnabled() ) {
                    log.debug( "Trying authentication via Tomcat user database" );
                }
                p = super.authenticate( username, password );
            }
        }

        if ( log.isDebugEnabled() ) {
            log.debug( "Finished authentication attempt, principal = " + p );
        }

        return p;
    }

    protected Principal swsAuthenticate( String username, String password ) {
        // dbmmanagePath holds the full path of the dbmmanage program; if it
        // does not exist or cannot be read, this authentication method fails

        File f = new File( dbmmanagePath );
        // This test covers only the program file, not the database at userDbPath; a bad database
        // shows up later as a nonzero exit code.
        if ( (!f.exists()) || (!f.canRead()) ) {
            if (log.isDebugEnabled()) {
                log.debug(dbmmanagePath + " inaccessible, SWS admin authentication failed");
            }
            return null;
        }

        // dbmmanage lists every entry when no user name is given, so an
        // empty name never identifies a single user
        if ( (username == null) || (username.length() == 0) ) {
            if (log.isDebugEnabled()) {
                log.debug("Empty user name, SWS admin authentication failed");
            }
            return null;
        }

        // call dbmmanage to view the user's entry and keep the last line of its output
        String[] cmd = { dbmmanagePath, userDbPath, "view", username };

        Process p = null;
        String line = null, resultLine = null;
        try {
            // The array form passes each argument to the program separately without a shell, so
            // the user name stays a single argument.
            p = Runtime.getRuntime().exec( cmd );

            BufferedReader in = new BufferedReader( new InputStreamReader( p.getInputStream() ) );

            // All output is drained before waitFor so the child never blocks on a full pipe; only
            // the last line is kept.
            while ( (line = in.readLine()) != null ) {
                resultLine = line;
            }
            in.close();

            // A nonzero exit rejects the user even if some output was read.
            int retVal = p.waitFor();
            if ( retVal != 0 ) {
                if (log.isDebugEnabled()) {
                    log.debug("Error accessing SWS admin database " + userDbPath);
                }
                return null;
            }

        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("SWS admin authentication exception: ", e);
            }
            return null;
        } finally {
            // release the process and its streams, also when reading or waiting fails
            if ( p != null ) {
                p.destroy();
            }
        }

        if ( resultLine == null ) {
            if(log.isDebugEnabled()) {
                log.debug("No entry in SWS admin database for user " + username);
            }
            return null;
        }

        String passwordFromAdminFile = null, userFromAdminFile = null;
        // Fields are split on colons, so "alice:abHASH:extra" gives user alice and hash abHASH,
        // and any later fields are ignored.
        StringTokenizer st = new StringTokenizer( resultLine, ":" );
        if (st.hasMoreTokens()) {
            userFromAdminFile = st.nextToken();
        }
        if (st.hasMoreTokens()) {
            passwordFromAdminFile = st.nextToken();
        }
        // The hash needs at least two characters because they serve as the salt, and the stored
        // name must match the supplied one exactly, case included.
        if ( (passwordFromAdminFile == null) || (passwordFromAdminFile.length() < 2) ||
             (!username.equals( userFromAdminFile )) ) {
            if(log.isDebugEnabled()) {
                log.debug("No entry in SWS admin database for user " + userFromAdminFile);
            }
            return null;
        }

        // encrypt the supplied password with the salt of the stored hash and compare
        String encryptedFormPassword = UnixCrypt.crypt( password, passwordFromAdminFile.substring(0,2) );

        // Traditional crypt output begins with its salt, so with stored "ab" plus eleven
        // characters, crypt of the right password with salt "ab" reproduces the whole stored
        // string.
        if ( (encryptedFormPassword != null) && (passwordFromAdminFile != null ) &&
             (passwordFromAdminFile.equals( encryptedFormPassword ) ) ) {
            if(log.isDebugEnabled()) {
                log.debug("Username " + username +
                          " successfully authenticated via SWS admin database");
            }
        }
        else {
            if(log.isDebugEnabled()) {
                log.debug("Username " + username +
                          " NOT successfully authenticated via SWS admin database");
            }
            return null;
        }

        // the user is authenticated; grant the configured admin roles, without duplicates
        ArrayList uniqueRoles = new ArrayList();
        // Duplicates are removed here in first-seen order, so roles "admin,manager,admin" give
        // admin and manager.
        Iterator iterator = roles.iterator();

        while (iterator.hasNext()) {
            String role = (String) iterator.next();
            if (!uniqueRoles.contains(role)) {
                uniqueRoles.add(role);
            }
        }
        // Every user accepted by the external database receives the same role list; the supplied
        // password is kept in the principal.
        return new GenericPrincipal( this, username, password, uniqueRoles );
    }

    /**
     * Returns the fixed name declared in the static field.
     */
    protected String getName() {
        return name;
    }

    /**
     * Returns null for any user name, so no stored password is exposed through this override.
     */
    protected String getPassword(String username) {
        return null;
    }

    /**
     * Returns null for any user name; principals come only from the authenticate paths.
     */
    protected Principal getPrincipal(String username) {
        return null;
    }

    /**
     * Adds nothing to the superclass start except synchronization on this realm.
     */
    public synchronized void start() throws LifecycleException {
        super.start();
    }

    /**
     * Adds nothing to the superclass stop except synchronization on this realm.
     */
    public synchronized void stop() throws LifecycleException {
        super.stop();
    }
}

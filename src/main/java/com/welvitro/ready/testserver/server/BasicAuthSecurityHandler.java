package com.welvitro.ready.testserver.server;

import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.security.Constraint;

public class BasicAuthSecurityHandler extends ConstraintSecurityHandler {

    private static final String realmName = "Ready! API TestServer";
    private static final String[] roles = new String[]{"user"};

    public BasicAuthSecurityHandler(Properties users) {
        LoginService loginService = createLoginService(users);
        setAuthenticator(new BasicAuthenticator());
        setRealmName(realmName);
        addConstraintMapping(createConstraintMapping());
        setLoginService(loginService);
    }

    private LoginService createLoginService(Properties users) {
        HashLoginService loginService = new HashLoginService();

        // Each entry becomes one user holding role user; a non-String key fails the cast with
        // ClassCastException, and a non-String value is turned into text.
        for (Map.Entry<Object, Object> user : users.entrySet()) {
            String userName = (String) user.getKey();
            String bcryptPassword = String.valueOf(user.getValue());
            loginService.putUser(userName, new BCryptCredentials(bcryptPassword), roles);
        }

        loginService.setName(realmName);

        return loginService;
    }

    @Override
    protected boolean checkSecurity(Request request) {
        // OPTIONS requests are not subject to authentication
        if(request.getMethod().equals("OPTIONS")) {
            // Returning false tells Jetty that no constraint applies, so preflight requests get
            // through without credentials.
            return false;
        } else {
            return super.checkSecurity(request);
        }
    }

    private ConstraintMapping createConstraintMapping() {
        Constraint constraint = new Constraint();
        constraint.setName("BASIC");
        constraint.setRoles(roles);
        constraint.setAuthenticate(true);
        ConstraintMapping constraintMapping = new ConstraintMapping();
        constraintMapping.setConstraint(constraint);
        // Paths outside this spec match no mapping and are served without authentication.
        constraintMapping.setPathSpec("/v1/readyapi/*");
        return constraintMapping;
    }
}

/*
 * Part of the WebLogic stand-in: one JDBC statement profile, a value object that crosses the wire
 * inside the JDBCStatementProfile[] that a pool's getStatementProfiles returns.
 */
package standin;

import weblogic.management.runtime.JDBCStatementProfile;

public class StatementProfile implements JDBCStatementProfile {
    private static final long serialVersionUID = 1L;
    private final String statementText;
    private final long timeTaken;
    private final String[] parameters;

    public StatementProfile(String statementText, long timeTaken, String... parameters) {
        this.statementText = statementText;
        this.timeTaken = timeTaken;
        this.parameters = parameters.clone();
    }

    public long getTimeTaken() {
        return timeTaken;
    }

    public String getStatementText() {
        return statementText;
    }

    public int getParameterCount() {
        return parameters.length;
    }

    public String getParameter(int index) {
        return parameters[index];
    }
}

/*
 * Holds a finished command's exit code with its stdout and stderr text; Helper.runCommandEx fills
 * in -1, empty output and a stack trace as error when the command could not run or the wait was
 * interrupted.
 */
package mellevex.util;

/**
 * Exit code and output of a finished command.
 */
public class RunCommandResult {
    private final int m_exitCode;
    private final String m_output;
    private final String m_error;

    public RunCommandResult(int exitCode, String output, String error) {
        m_exitCode = exitCode;
        m_output = output;
        m_error = error;
    }

    public int getExitCode() {
        return m_exitCode;
    }

    public String getOutput() {
        return m_output;
    }

    public String getError() {
        return m_error;
    }
}

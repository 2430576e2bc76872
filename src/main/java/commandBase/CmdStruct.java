package commandBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A text command for a device and the lines it answered with.
 */
public class CmdStruct {
    private final String command;
    private final List<String> responseLines = new ArrayList<>();
    private boolean commsError = false;
    private String probableEcho = null;

    public CmdStruct(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getResponseLines() {
        return responseLines;
    }

    public void addResponseLine(String line) {
        responseLines.add(line);
    }

    public void addResponseLines(List<String> lines) {
        responseLines.addAll(lines);
    }

    /**
     * Clears the response lines, the comms error and the probable echo, ready for (re)sending.
     */
    public void clearResponseFields() {
        responseLines.clear();
        commsError = false;
        probableEcho = null;
    }

    public boolean isCommsError() {
        return commsError;
    }

    public void setCommsError(boolean commsError) {
        this.commsError = commsError;
    }

    public String getProbableEcho() {
        return probableEcho;
    }

    public void setProbableEcho(String probableEcho) {
        this.probableEcho = probableEcho;
    }
}

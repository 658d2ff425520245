package com.calvolia.m3w.ant;

import com.auditmark.jscrambler.client.JScrambler;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.tools.ant.BuildException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The Class AbstractJscramblerTask is extends {@link AbstractTask}. A JSCrambler based ant task
 */
public abstract class AbstractJscramblerTask extends AbstractTask {
    
    /** The access key. */
    protected String accessKey;
    
    /** The secret key. */
    protected String secretKey;
    
    /** The api hostname. */
    protected String apiHostname;
    
    /** The port. */
    protected Integer port;
    
    /**
     * Execute.
     */
    public void execute() {
        if (isEmpty(accessKey)) {
            throw new BuildException("M3W: accessKey is undefined");
        }
        if (isEmpty(secretKey)) {
            throw new BuildException("M3W: secretKey is undefined");
        }
        if (isEmpty(apiHostname)) {
            throw new BuildException("M3W: apiHostname is undefined");
        }
        // Port is a boxed Integer so an unset attribute stays null; null, zero and negative values
        // are all rejected here with the same message.
        if (port == null || port <= 0) {
            throw new BuildException("M3W: port is undefined");
        }
        // The client is built only after every setting has passed its check, so executeTask always
        // receives a client made from non-empty key, secret and hostname and a positive port.
        JScrambler jscrambler = new JScrambler(accessKey, secretKey, apiHostname, port);
        executeTask(jscrambler);
    }

    /**
     * Execute task.
     *
     * @param jscrambler the jscrambler
     * @throws BuildException the build exception
     */
    abstract public void executeTask(JScrambler jscrambler) throws BuildException;

    /**
     * Checks an answer of the JScrambler API.
     *
     * @param answer the answer: an InputStream, a JSON text, or null when the API was not reached
     * @return the InputStream, or the parsed JSONObject or JSONArray
     * @throws BuildException when there is no answer or the answer is an error
     */
    protected Object answer(Object answer) throws BuildException {
        if (answer == null) {
            throw new BuildException("M3W: no answer from " + apiHostname + ":" + port);
        }
        if (answer instanceof InputStream) {
            return answer;
        }
        Object json = new JSONTokener(answer.toString()).nextValue();
        if (json instanceof JSONObject && ((JSONObject) json).has("error")) {
            throw new BuildException("M3W: " + ((JSONObject) json).get("error"));
        }
        return json;
    }

    /**
     * Deletes a project.
     *
     * @param jscrambler the jscrambler
     * @param id the project id
     * @throws BuildException the build exception
     */
    protected void deleteProject(JScrambler jscrambler, String id) throws BuildException {
        answer(jscrambler.delete("/code/" + id + ".zip", new HashMap<String, Object>()));
        log("JScrambler project " + id + " is deleted");
    }

    /**
     * Gets the access key.
     *
     * @return the access key
     */
    public String getAccessKey() {
        return accessKey;
    }

    /**
     * Sets the access key.
     *
     * @param accessKey the new access key
     */
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * Gets the secret key.
     *
     * @return the secret key
     */
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Sets the secret key.
     *
     * @param secretKey the new secret key
     */
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Gets the api hostname.
     *
     * @return the api hostname
     */
    public String getApiHostname() {
        return apiHostname;
    }

    /**
     * Sets the api hostname.
     *
     * @param apiHostname the new api hostname
     */
    public void setApiHostname(String apiHostname) {
        this.apiHostname = apiHostname;
    }

    /**
     * Gets the port.
     *
     * @return the port
     */
    public int getPort() {
        // Unboxing throws NullPointerException if setPort was never called, since port starts as
        // null.
        return port;
    }

    /**
     * Sets the port.
     *
     * @param port the new port
     */
    public void setPort(int port) {
        this.port = port;
    }
}

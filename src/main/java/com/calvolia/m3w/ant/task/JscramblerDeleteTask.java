package com.calvolia.m3w.ant.task;

import com.auditmark.jscrambler.client.JScrambler;
import com.calvolia.m3w.ant.AbstractJscramblerTask;

import java.util.HashMap;

import org.apache.tools.ant.BuildException;
import org.json.JSONArray;

/**
 * The Class JscramblerDeleteTask is extends {@link AbstractJscramblerTask}. Deletes one JScrambler
 * project by id, or all of them.
 */
public class JscramblerDeleteTask extends AbstractJscramblerTask {

    /** Whether all projects are deleted. */
    private Boolean isAll;

    /** The project id. */
    private String id;

    /**
     * Execute task.
     *
     * @param jscrambler the jscrambler
     * @throws BuildException the build exception
     */
    public void executeTask(JScrambler jscrambler) throws BuildException {
        if (Boolean.TRUE.equals(isAll)) {
            JSONArray projects = (JSONArray) answer(jscrambler.get("/code.json", new HashMap<String, Object>()));
            for (int i = 0; i < projects.length(); i++) {
                deleteProject(jscrambler, projects.getJSONObject(i).getString("id"));
            }
        } else if (isEmpty(id)) {
            throw new BuildException("M3W: id is undefined");
        } else {
            deleteProject(jscrambler, id);
        }
    }

    /**
     * Sets the is all.
     *
     * @param isAll whether all projects are deleted
     */
    public void setIsAll(Boolean isAll) {
        this.isAll = isAll;
    }

    /**
     * Sets the id.
     *
     * @param id the project id
     */
    public void setId(String id) {
        this.id = id;
    }
}

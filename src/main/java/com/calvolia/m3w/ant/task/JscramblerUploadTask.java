package com.calvolia.m3w.ant.task;

import com.auditmark.jscrambler.client.JScrambler;
import com.calvolia.m3w.ant.AbstractJscramblerTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tools.ant.BuildException;
import org.json.JSONObject;

/**
 * The Class JscramblerUploadTask is extends {@link AbstractJscramblerTask}. Uploads javascript files
 * to JScrambler, waits until the project is finished and unpacks the result into the output folder.
 */
public class JscramblerUploadTask extends AbstractJscramblerTask {

    /** The JScrambler mode, sent as given. */
    private String mode;

    /** The output folder. */
    private String output;

    /** The comma separated files to upload. */
    private String files;

    /** Whether the project is deleted once it is unpacked. */
    private Boolean isDelete;

    /** The milliseconds between two asks whether the project is finished, 1000 when unset. */
    private Integer sleep;

    /**
     * Execute task.
     *
     * @param jscrambler the jscrambler
     * @throws BuildException the build exception
     */
    public void executeTask(JScrambler jscrambler) throws BuildException {
        if (isEmpty(files)) {
            throw new BuildException("M3W: files is undefined");
        }
        if (isEmpty(output)) {
            throw new BuildException("M3W: output is undefined");
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("files", files.trim().split("\\s*,\\s*"));
        if (!isEmpty(mode)) {
            params.put("mode", mode);
        }
        String id = ((JSONObject) answer(jscrambler.post("/code.json", params))).getString("id");
        log("JScrambler project " + id + " is uploaded");
        Map<String, Object> none = new HashMap<String, Object>();
        try {
            while (((JSONObject) answer(jscrambler.get("/code/" + id + ".json", none))).isNull("finished_at")) {
                Thread.sleep(sleep == null ? 1000 : sleep);
            }
            log("JScrambler project " + id + " is finished");
            try (ZipInputStream zip = new ZipInputStream((InputStream) answer(jscrambler.get("/code/" + id + ".zip", none)))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File file = new File(output, entry.getName());
                    file.getParentFile().mkdirs();
                    if (!entry.isDirectory()) {
                        Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            throw new BuildException(e);
        } catch (InterruptedException e) {
            throw new BuildException(e);
        }
        log("JScrambler project " + id + " is unpacked into " + output);
        if (Boolean.TRUE.equals(isDelete)) {
            deleteProject(jscrambler, id);
        }
    }

    /**
     * Sets the mode.
     *
     * @param mode the new mode
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Sets the output folder.
     *
     * @param output the new output folder
     */
    public void setOutput(String output) {
        this.output = output;
    }

    /**
     * Sets the files.
     *
     * @param files the comma separated files
     */
    public void setFiles(String files) {
        this.files = files;
    }

    /**
     * Sets the is delete.
     *
     * @param isDelete whether the project is deleted once it is unpacked
     */
    public void setIsDelete(Boolean isDelete) {
        this.isDelete = isDelete;
    }

    /**
     * Sets the sleep.
     *
     * @param sleep the milliseconds between two asks
     */
    public void setSleep(Integer sleep) {
        this.sleep = sleep;
    }
}

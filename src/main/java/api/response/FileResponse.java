/*
 * Wraps a File result; no body is parsed, so only getFile carries data.
 */
package api.response;

import java.io.File;

public class FileResponse extends BaseResponse {
    File file = null;
    public FileResponse(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}

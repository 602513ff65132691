/*
 * Parses an XML token-check reply and stores its TMSI and HLR-ID directly on the app-wide personal
 * account, so constructing it has that side effect. A missing element stores an empty string.
 */
package api.response;

import app.error.ResponseException;
import com.talradex.worldmessage.state.WorldMessage;

public class VerifyTokenResponse extends BaseResponse {

    public VerifyTokenResponse(String response) throws ResponseException {
        if (!parse(ContentType.Xml, response)) {
            throw new ResponseException("Verify Token XML Invalid");
        }
        WorldMessage.getInstance().getPersonalAccount().setTmsi(getString("/hash/TMSI"));
        WorldMessage.getInstance().getPersonalAccount().setHlrId(getString("/hash/HLR-ID"));
    }
}

/*
 * Reads invite and incentive settings from an XML sign-up reply under /hash. Missing or
 * non-numeric integers become -1, and missing strings become empty. Invalid XML throws
 * ResponseException.
 */
package api.response;

import app.error.ResponseException;
import com.talradex.worldmessage.state.WorldMessage;

public class SignUpResponse extends BaseResponse {

    private String inviteText = "";
    private int perUserInviteBonus = -1;
    private int viralThreshold = -1;
    private int viralUserInviteBonus = -1;
    private String shareText = "";
    private int sharingIncentive = -1;
    private int signupIncentive = -1;
    private String landingUrl = "";

    public SignUpResponse(String response) throws ResponseException {
        if (!parse(ContentType.Xml, response)) {
            throw new ResponseException("SignUpResponse XML Invalid");
        }
        inviteText = getString( "/hash/inviteText");
        perUserInviteBonus = getInt( "/hash/perUserInviteBonus");
        viralThreshold = getInt( "/hash/viralThreshold");
        viralUserInviteBonus = getInt( "/hash/viralUserInviteBonus");
        sharingIncentive = getInt( "/hash/sharingIncentive");
        signupIncentive = getInt( "/hash/signupIncentive");
        landingUrl = getString( "/hash/landingURL");
    }

    /**
     * Not taken from this response: it reads the account id held by the app-wide WorldMessage
     * instance at the time of the call.
     */
    public String getAccountId() {
        return WorldMessage.getInstance().getPersonalAccount().getAccountId();
    }
}

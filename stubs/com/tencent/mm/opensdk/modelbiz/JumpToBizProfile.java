/*
 * Stand-in for the WeChat OpenSDK's request to open an official account's profile, which the
 * served SDK versions no longer hold. It goes out through the real SDK's sendReq.
 */
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public class JumpToBizProfile {
    public static final int JUMP_TO_NORMAL_BIZ_PROFILE = 0;

    public static class Req extends BaseReq {
        public String toUserName;
        public int profileType = JUMP_TO_NORMAL_BIZ_PROFILE;
        public String extMsg;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_JUMP_TO_BIZ_PROFILE;
        }

        @Override
        public boolean checkArgs() {
            return toUserName != null && toUserName.length() > 0;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_jump_to_biz_profile_req_to_user_name", toUserName);
            bundle.putInt("_wxapi_jump_to_biz_profile_req_profile_type", profileType);
            bundle.putString("_wxapi_jump_to_biz_profile_req_ext_msg", extMsg);
        }
    }
}

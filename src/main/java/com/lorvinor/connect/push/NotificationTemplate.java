/*
 * Checks that a push bundle carries every mandatory field for its template version. validate gets
 * the key list for the tver value from getMandatoryParams and passes only when each key holds a
 * non-empty string, stopping and logging at the first missing one. An empty or unknown tver falls
 * back to the t1 list. TemplateType records mandatory and optional keys per template, but only the
 * mandatory list is read here.
 */
package com.lorvinor.connect.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.lorvinor.logging.core.AppLog;

/**
 * handler for template validation
 */
public class NotificationTemplate {

    /**
     * For example, tver "t7" needs tver and rId, so {tver:"t7", rId:"42"} passes and {tver:"t7"}
     * fails at rId.
     */
    public static boolean validate(String tVer, Bundle extras) {
        boolean isValid = false;
        String[] params = getMandatoryParams(tVer);
        if(params != null) {
            isValid = true;
            for(String param : params) {
                // getString gives null for a key that holds a non-string value, so such a field
                // counts as empty.
                String str = extras.getString(param);
                if(TextUtils.isEmpty(str)) {
                    AppLog.debug("Connect GCM validate: " + param + " empty.");
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }

    /**
     * Each constant stores its code and optional keys as well, but only getMandatoryFields reads
     * them.
     */
    enum TemplateType {
        //gcm tver values
        TEMPLATE_1("t1",
                new String[]{"tl", "msg", "rId"},
                new String[]{}),
        TEMPLATE_2("t2", new String[]{"tver", "tl", "msg", "rId",
                "bId", "hurl", "extxt"}, new String[]{"dl", "sound",
                "lt", "ac", "actt1", "actt2", "actl1", "actl2", "actd1", "actd2"}),
        TEMPLATE_3("t3", new String[]{"tver", "tl", "msg", "rId",
                "bId", "curl", "tx1", "tx2", "tx3"},
                new String[]{"dl", "sound", "lt", "ac", "extxt"}),
        TEMPLATE_4("t4", new String[]{"tver", "tl", "msg", "rId",
                "bId", "curl", "tx1", "tx2", "tx3",
                "tx4", "tx5"}, new String[]{"dl", "sound", "lt", "ac", "extxt"}),
        TEMPLATE_5("t5", new String[]{"tver", "tl", "msg", "rId",
                "bId", "hurl", "curl"}, new String[]{"extxt", "dl", "sound", "lt", "ac"}),
        TEMPLATE_6("t6", new String[]{"tver", "tl", "msg", "rId",
                "bId", "eta", "curl", "tx1", "tx2", "tx3"},
                new String[]{"dl", "sound", "lt", "ac", "extxt"}),
        /**
         * t7 to t9 need no tl or msg, only tver, rId and their own keys.
         */
        TEMPLATE_7("t7", new String[]{"tver", "rId"}, new String[]{}),
        TEMPLATE_8("t8", new String[]{"tver", "rId", "bId", "state"}, new String[]{}),
        TEMPLATE_9("t9", new String[]{"tver", "rId", "message"}, new String[]{});
        private String code;
        private String[] mandatoryFields;
        private String[] optionalFields;

        TemplateType(String code, String[] mandatoryFields, String[] optionalFields) {
            this.code = code;
            this.mandatoryFields = mandatoryFields;
            this.optionalFields = optionalFields;
        }

        public String[] getMandatoryFields() {
            return mandatoryFields;
        }
    }

    /**
     * Returns the enum's own arrays, not copies, so callers must not change them; an empty tver or
     * an unknown one such as "t10" yields t1's {tl, msg, rId}.
     */
    private static String[] getMandatoryParams(String tVer) {
        String[] result = null;
        AppLog.debug("NotificationTemplateHandler", "push getTemplateMandatoryParams : " + tVer);
        if (TextUtils.isEmpty(tVer))
            result = TemplateType.TEMPLATE_1.getMandatoryFields();//default
        else {
            // The string switch compares case-sensitively, so "T2" falls to the default.
            switch (tVer) {
                case "t1":
                    result = TemplateType.TEMPLATE_1.getMandatoryFields();
                    break;
                case "t2":
                    result = TemplateType.TEMPLATE_2.getMandatoryFields();
                    break;
                case "t3":
                    result = TemplateType.TEMPLATE_3.getMandatoryFields();
                    break;
                case "t4":
                    result = TemplateType.TEMPLATE_4.getMandatoryFields();
                    break;
                case "t5":
                    result = TemplateType.TEMPLATE_5.getMandatoryFields();
                    break;
                case "t6":
                    result = TemplateType.TEMPLATE_6.getMandatoryFields();
                    break;
                case "t7":
                    result = TemplateType.TEMPLATE_7.getMandatoryFields();
                    break;
                case "t8":
                    result = TemplateType.TEMPLATE_8.getMandatoryFields();
                    break;
                case "t9":
                    result = TemplateType.TEMPLATE_9.getMandatoryFields();
                    break;
                default:
                    result = TemplateType.TEMPLATE_1.getMandatoryFields();
                    break;
            }
        }
        return result;
    }

}

// Stand-in for the sign-in service's options, which is not rebuilt: b parses stored options as JSON.
package com.google.android.gms.auth.api.signin

import org.json.JSONObject

class GoogleSignInOptions private constructor(json: JSONObject) {
    companion object {
        /** Throws JSONException when the text is not a JSON object. */
        @JvmStatic
        fun b(json: String): GoogleSignInOptions = GoogleSignInOptions(JSONObject(json))
    }
}

// Stand-in for the sign-in service's activity, which is not rebuilt: a plain Activity.
package com.google.android.gms.auth.api.signin.internal

import android.app.Activity

class SignInHubActivity : Activity()

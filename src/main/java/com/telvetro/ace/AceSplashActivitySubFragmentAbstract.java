/*
 * Base for splash fragments; getAceSplashActivity casts the host activity to
 * AceSplashActivityAbstract.
 */
package com.telvetro.ace;

import android.app.Fragment;

abstract class AceSplashActivitySubFragmentAbstract extends Fragment {
    protected AceSplashActivityAbstract getAceSplashActivity() {
        return (AceSplashActivityAbstract) getActivity();
    }
}

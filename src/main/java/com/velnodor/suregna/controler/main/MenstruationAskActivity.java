package com.velnodor.suregna.controler.main;

import com.velnodor.suregna.controler.setting.NewPeriodActivity2;

/**
 * "My period came" questionnaire: the new-period screen under the name the older cards start.
 */
public class MenstruationAskActivity extends NewPeriodActivity2 {
}

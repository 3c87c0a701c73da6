/*
 * Exit-app popup that reuses GlobalPrivacyPopView unchanged.
 */
package com.lorlabex.privacy.impl.view;

public class GlobalExitAppPopView extends GlobalPrivacyPopView {}

/*
 * Subclass of VPUserAccountFragment that adds no fields or overrides.
 */
package com.selsaria.viewerplus.hearstcommons.settings.user;

import com.selsaria.viewerplus.application.settings.user.VPUserAccountFragment;

public class VPElnefenUserAccountFragment extends VPUserAccountFragment {
}

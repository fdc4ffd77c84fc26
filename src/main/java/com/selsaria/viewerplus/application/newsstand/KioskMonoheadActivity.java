/*
 * A newsstand activity for one catalog key: it uses FragmentNewsstand as its home, reads the key
 * and action bar label from the launching intent's extras, and turns off the tray.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.os.Bundle;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;

public class KioskMonoheadActivity extends VPBaseNewsstandActivity {

  @Override
  protected VPFragment instantiateHomeFragment() {
    return new FragmentNewsstand();
  }

  @Override
  public List<ICatalogKey> injectCatalogKeys() {
    Bundle extras = this.getIntent().getExtras();
    // The intent must carry a serializable ICatalogKey under "key"; the returned list holds only
    // that key.
    ICatalogKey key = (ICatalogKey) extras.getSerializable("key");

    List<ICatalogKey> keys = new ArrayList<ICatalogKey>();
    keys.add(key);
    return keys;
  }

  @Override
  public String getActionBarLabel() {
    // Returns null when the extras have no "label".
    return this.getIntent().getExtras().getString("label", null);
  }

  @Override
  protected boolean isTrayEnabled() {
    return false;
  }
}

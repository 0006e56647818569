/*
 * Registers the Agora video provider in ARouter's provider index, so lookups for IVideoProvider
 * resolve to AgoraVideoProviderImpl.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.ralrofen.agora.provider.AgoraVideoProviderImpl;

import java.util.Map;

public class ARouter$$Providers$$module_agora implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    // The key is the interface's fully qualified name, so a later put with the same key replaces
    // this entry in the map.
    providers.put("com.ralrofen.common.router.provider.IVideoProvider", RouteMeta.build(RouteType.PROVIDER, AgoraVideoProviderImpl.class, "/agora/videoProvider", "agora", null, -1, -2147483648));
  }
}

package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.ralrofen.message.MessageProviderImpl;

import java.util.Map;

/**
 * Registers this module's providers by the interface they implement.
 */
public class ARouter$$Providers$$module_message implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    // Keyed by the interface's full class name, so looking up IMessageProvider by type resolves to
    // MessageProviderImpl.
    providers.put("com.ralrofen.common.router.provider.IMessageProvider", RouteMeta.build(RouteType.PROVIDER, MessageProviderImpl.class, "/message/messageProvider", "message", null, -1, -2147483648));
  }
}

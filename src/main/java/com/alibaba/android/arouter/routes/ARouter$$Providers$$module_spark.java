/*
 * Registers the spark module's provider so that asking ARouter for ISparkProvider by type yields
 * SparkProviderImpl; the key must be the interface's full class name, and the path
 * /spark/sparkProvider reaches the same class.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import provider.SparkProviderImpl;

import java.util.Map;

/**
 * Registers this module's providers by the interface they implement.
 */
public class ARouter$$Providers$$module_spark implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    providers.put("com.ralrofen.common.router.provider.ISparkProvider", RouteMeta.build(RouteType.PROVIDER, SparkProviderImpl.class, "/spark/sparkProvider", "spark", null, -1, -2147483648));
  }
}

/*
 * Names the two route groups of this module and the class that fills each; ARouter loads a group's
 * table only when one of its paths is first requested.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

/** The route groups of the common module. */
public class ARouter$$Root$$module_common implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("common", ARouter$$Group$$common.class);
    routes.put("forced", ARouter$$Group$$forced.class);
  }
}

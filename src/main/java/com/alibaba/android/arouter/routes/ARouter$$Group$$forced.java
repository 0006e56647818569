/*
 * Fills the "forced" group's table with its single route, which opens ForcedCertificationActivity;
 * the root class registers this table under "forced", so the group argument here must stay that
 * same string.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.ralrofen.common.force.ForcedCertificationActivity;

import java.util.Map;

/** The forced verification gate's route, in the form ARouter's compiler writes. */
public class ARouter$$Group$$forced implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/forced/certification", RouteMeta.build(RouteType.ACTIVITY, ForcedCertificationActivity.class, "/forced/certification", "forced", null, -1, -2147483648));
  }
}

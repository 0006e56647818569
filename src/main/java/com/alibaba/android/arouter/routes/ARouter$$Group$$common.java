/*
 * Fills the route table of the "common" group, mapping each path string to the screen class it
 * opens and that screen's route metadata. ARouter$$Root$$module_common registers this class under
 * "common", and ARouter calls loadInto only when a path in that group is first looked up, so
 * nothing here runs before then. All fourteen entries share the group name, the null parameter
 * types and the same last two arguments; only the route type, class and path differ from one entry
 * to the next.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.ralrofen.common.activity.ChooseLocationMapActivity;
import com.ralrofen.common.activity.PhoneNumberChoiceActivity;
import com.ralrofen.common.activity.RateTheProductActivity;
import com.ralrofen.common.activity.festival.FestivalActivity;
import com.ralrofen.common.activity.gallery.AlbumFolderActivity;
import com.ralrofen.common.activity.gallery.GalleryActivity;
import com.ralrofen.common.activity.gallery.GallerySmCardActivity;
import com.ralrofen.common.activity.photo.AddCaptionActivity;
import com.ralrofen.common.activity.photo.AddPhotoActivity;
import com.ralrofen.common.activity.photo.EditPhotoActivity;
import com.ralrofen.common.activity.photo.EditPhotoActivity2;
import com.ralrofen.common.activity.photo.browser.PhotoBrowserActivity;
import com.ralrofen.common.activity.video.PlayVideoActivity;
import com.ralrofen.common.topicroom.ChatRoomTopicListFragment;

import java.util.Map;

/**
 * The common screens' routes (the paths of common.router.CompCommon), in the form ARouter's
 * compiler writes for a module.
 */
public class ARouter$$Group$$common implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Each entry's key is the path callers navigate to, while the fourth argument of build is the
    // group, which must stay "common" to match the name the root class registers this table under.
    atlas.put("/common/addCaption", RouteMeta.build(RouteType.ACTIVITY, AddCaptionActivity.class, "/common/addcaption", "common", null, -1, -2147483648));
    atlas.put("/common/addPhoto", RouteMeta.build(RouteType.ACTIVITY, AddPhotoActivity.class, "/common/addphoto", "common", null, -1, -2147483648));
    atlas.put("/common/albumFolder", RouteMeta.build(RouteType.ACTIVITY, AlbumFolderActivity.class, "/common/albumfolder", "common", null, -1, -2147483648));
    // This is the only FRAGMENT entry, so navigating to this path gives back a
    // ChatRoomTopicListFragment instance instead of starting an activity, and the caller must add
    // that fragment to a screen itself.
    atlas.put("/common/chat_topic_room_list", RouteMeta.build(RouteType.FRAGMENT, ChatRoomTopicListFragment.class, "/common/chat_topic_room_list", "common", null, -1, -2147483648));
    atlas.put("/common/chooseMap", RouteMeta.build(RouteType.ACTIVITY, ChooseLocationMapActivity.class, "/common/choosemap", "common", null, -1, -2147483648));
    atlas.put("/common/editPhoto", RouteMeta.build(RouteType.ACTIVITY, EditPhotoActivity.class, "/common/editphoto", "common", null, -1, -2147483648));
    atlas.put("/common/editPhoto2", RouteMeta.build(RouteType.ACTIVITY, EditPhotoActivity2.class, "/common/editphoto2", "common", null, -1, -2147483648));
    atlas.put("/common/festival", RouteMeta.build(RouteType.ACTIVITY, FestivalActivity.class, "/common/festival", "common", null, -1, -2147483648));
    atlas.put("/common/gallery", RouteMeta.build(RouteType.ACTIVITY, GalleryActivity.class, "/common/gallery", "common", null, -1, -2147483648));
    atlas.put("/common/gallerySmCard", RouteMeta.build(RouteType.ACTIVITY, GallerySmCardActivity.class, "/common/gallerysmcard", "common", null, -1, -2147483648));
    // The path and the class name differ here: /common/optimizeProduct opens
    // RateTheProductActivity, so search by path, not by class name, when tracing this screen.
    atlas.put("/common/optimizeProduct", RouteMeta.build(RouteType.ACTIVITY, RateTheProductActivity.class, "/common/optimizeproduct", "common", null, -1, -2147483648));
    atlas.put("/common/photoBrowser", RouteMeta.build(RouteType.ACTIVITY, PhotoBrowserActivity.class, "/common/photobrowser", "common", null, -1, -2147483648));
    atlas.put("/common/playVideo", RouteMeta.build(RouteType.ACTIVITY, PlayVideoActivity.class, "/common/playvideo", "common", null, -1, -2147483648));
    // Entries are put one by one into a map, so their order here has no effect on lookup; adding a
    // route takes one more put with a new key, and a repeated key would replace the earlier entry.
    atlas.put("/common/phoneNumber", RouteMeta.build(RouteType.ACTIVITY, PhoneNumberChoiceActivity.class, "/common/phonenumber", "common", null, -1, -2147483648));
  }
}

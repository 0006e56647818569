package com.ralrofen.common.data.entity

/**
 * Every parameter has a default, so a no-arg constructor also exists. Counts start at 0 and the
 * limits at 100, 50 and 40 until set.
 */
data class ServiceConfigEntity(

      var curLikeCnt               : Int                   = 0,                     // 현재 Like한 회수

      var curSparkCnt              : Int                   = 0,                     // 현재 Spark한 회수

      var forceUpgrade             : Int                   = 0,

      var likeLimit                : Int                   = 100,                   // Like할수 있는 회수

      var remainTime               : Int                   = 0,                     // 남은 시간
      var showUpgrade              : Int                   = 0,                     // 앱 갱신 통보유무
      var sparkLimit               : Int                   = 50,                    // Spark할수 있는 회수
      var curWinkCnt               : Int                   = 0,
      var winkLimit                : Int                   = 40,


      // Dating
      var datingGalleryCard        : DatingGalleryEntity   = DatingGalleryEntity()

)

package com.ralrofen.common.event

/**
 * The profile item [type] (a form key such as "user[pet]") now has the value [id].
 */
class UpdateStuffProfileEvent(var type: String, var id: Long)

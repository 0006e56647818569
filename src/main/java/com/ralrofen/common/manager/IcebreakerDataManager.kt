/*
 * Supplies five icebreaker prompts, one picked at random from each of five categories. The local
 * source is string-array resources whose items are split on "->" into the two entity fields. The
 * remote source is the lists in the API response. The current picks live in randomWordingContents
 * and are reused until regenerated.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.IcebreakerEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.extend.stringArray
import java.util.Random

class IcebreakerDataManager private constructor() {

    /**
     * Both the resource path and the network path replace this list.
     */
    private var randomWordingContents = mutableListOf<IcebreakerEntity>()

    /**
     * Entries with an empty value are dropped first. If nothing is left, or needRandom is true,
     * five new picks come from resources. The internal list itself is returned, so caller edits
     * carry into the next call. Example: five remote picks with two empty values return three
     * entries unless needRandom is set.
     */
    fun getRandomIcebreakerContents(needRandom: Boolean? = false): MutableList<IcebreakerEntity> {
        val iterator = randomWordingContents.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().value.isEmpty()) {
                iterator.remove()
            }
        }
        // Comparing with true treats a null needRandom as false.
        if (randomWordingContents.isEmpty() || true == needRandom) {
            randomWordingContents = mutableListOf<IcebreakerEntity>().apply {
                add(getRandomContent(getPersonalFact()))
                add(getRandomContent(getRelationship()))
                add(getRandomContent(getControversial()))
                add(getRandomContent(getHypothetical()))
                add(getRandomContent(getExperience()))
            }
        }
        return randomWordingContents
    }

    /**
     * A null or empty category yields a default entity; if its value is empty, the cleanup above
     * removes it later.
     */
    private fun getRandomContent(beans: List<IcebreakerEntity>?): IcebreakerEntity {
        if (!beans.isNullOrEmpty()) {
            return beans[Random().nextInt(beans.size)]
        }
        return IcebreakerEntity()
    }


    private fun getPersonalFact(): MutableList<IcebreakerEntity> {
        val string = R.array.PersonalFact.stringArray()
        val list: MutableList<IcebreakerEntity> = mutableListOf<IcebreakerEntity>()
        for (s in string) {
            // "a->b->c" yields three parts, and only the first two are used. Items with no "->"
            // are skipped. The four getters below repeat this with their own arrays.
            val split = s.split("->").toTypedArray()
            if (split.size >= 2) {
                list.add(IcebreakerEntity(split[0], split[1]))
            }
        }
        return list
    }

    private fun getRelationship(): MutableList<IcebreakerEntity> {
        val string = R.array.Relationship.stringArray()
        val list: MutableList<IcebreakerEntity> = mutableListOf<IcebreakerEntity>()
        for (s in string) {
            val split = s.split("->").toTypedArray()
            if (split.size >= 2) {
                list.add(IcebreakerEntity(split[0], split[1]))
            }
        }
        return list
    }

    private fun getControversial(): MutableList<IcebreakerEntity> {
        val string = R.array.Controversial.stringArray()
        val list: MutableList<IcebreakerEntity> = mutableListOf<IcebreakerEntity>()
        for (s in string) {
            val split = s.split("->").toTypedArray()
            if (split.size >= 2) {
                list.add(IcebreakerEntity(split[0], split[1]))
            }
        }
        return list
    }

    private fun getHypothetical(): MutableList<IcebreakerEntity> {
        val string = R.array.Hypothetical.stringArray()
        val list: MutableList<IcebreakerEntity> = mutableListOf<IcebreakerEntity>()
        for (s in string) {
            val split = s.split("->").toTypedArray()
            if (split.size >= 2) {
                list.add(IcebreakerEntity(split[0], split[1]))
            }
        }
        return list
    }

    private fun getExperience(): MutableList<IcebreakerEntity> {
        val string = R.array.Experience.stringArray()
        val list: MutableList<IcebreakerEntity> = mutableListOf<IcebreakerEntity>()
        for (s in string) {
            val split = s.split("->").toTypedArray()
            if (split.size >= 2) {
                list.add(IcebreakerEntity(split[0], split[1]))
            }
        }
        return list
    }

    /**
     * Nothing is returned here; a successful result replaces the stored picks and shows up on the
     * next getRandomIcebreakerContents call unless needRandom regenerates them. Errors leave the
     * current picks unchanged.
     */
    fun getIceBreakingWording(owner: LifecycleOwner) {
        ApiService.api
            .getIceBreakingWording()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, {
                val newWordingContents = mutableListOf<IcebreakerEntity>()
                newWordingContents.add(getRandomContent(it.personalFact))
                newWordingContents.add(getRandomContent(it.relationship))
                newWordingContents.add(getRandomContent(it.controversial))
                newWordingContents.add(getRandomContent(it.hypothetical))
                newWordingContents.add(getRandomContent(it.experience))
                randomWordingContents = newWordingContents
            }, {
                // Nothing to do
            }, {}))
    }

    companion object {
        /**
         * This singleton is created eagerly, unlike the lazy instances in the other managers.
         */
        val instance = IcebreakerDataManager()
    }
}

/*
 * Keeps the landscape organizer's category list. It registers several landscape repositories under
 * string keys, builds categories from them in a fixed order and merges in server showcase
 * categories as they arrive, then republishes the result through the categories signal. Item
 * changes from the author, recent and native repositories are passed on through itemChangedEvent,
 * and author and recent changes are also written into the cached category items.
 * setLandscapeOrganizerParams and onCategoryStateChanged must both be set before loading or
 * reloading, because both are lateinit. Author and recent reloads run as coroutine tasks whose
 * finish step swaps the refreshed category into categoryMap and the published list.
 */
package app.landscape.source

import app.core2.Config
import app.core2.CrashReporter
import app.core2.getTaskScheduler
import app.core2.nowMillis
import app.core2.writeLog
import app.params.LandscapeOrganizerParams
import app.organizer.CategoryViewItem
import app.organizer.LandscapeCategoryState
import app.organizer.LandscapeItemState
import app.organizer.LandscapeViewItem
import platform.Platform
import app.state3.Resource
import i18n.Strings
import app.util2.MiscHelper
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.StateSignal
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeServer

class ViewItemRepository(clientTag: String) {
    /**
     * Called by reloadRandomCategory when the random thumbnail changes, and by a reload task's
     * finish step once a category is replaced or dropped.
     */
    lateinit var onCategoryStateChanged: (LandscapeCategoryState) -> Unit
    /**
     * Set only by setLandscapeOrganizerParams; loadItems and updateCategoryViewItem read it, so
     * calling them first throws.
     */
    private lateinit var landscapeOrganizerParams: LandscapeOrganizerParams

    /**
     * Stays null until loadItems or the first showcase merge publishes a list;
     * ensureRecentCategory and findLandscapeItem throw while it is still null.
     */
    val categories = StateSignal<MutableList<CategoryViewItem>?>(null)

    private val categoriesLoadedHandler: (Resource<List<CategoryViewItem>>?) -> Unit = { result ->
        checkNotNull(result)
        if (!result.isLoading) {
            val items = result.data ?: emptyList()
            // A non-empty server result always merges. An empty one merges only when nothing has
            // been published yet, so an empty reply does not remove server categories already
            // shown.
            if (items.isNotEmpty() || categories.value == null) {
                mergeCategories(items)
            }
        }
    }

    private val authorItemHandler: (LandscapeItemState?) -> Unit = { state ->
        checkNotNull(state)
        onNativeItemStateChanged(state)
        onItemStateChanged(state)
    }

    /**
     * Does the same two-step dispatch as authorItemHandler, for recent-category changes.
     */
    private val recentItemHandler: (LandscapeItemState?) -> Unit = { state ->
        checkNotNull(state)
        onNativeItemStateChanged(state)
        onItemStateChanged(state)
    }

    /**
     * Native changes are forwarded unchanged; their index already refers to the native category.
     */
    private val nativeItemHandler: (LandscapeItemState?) -> Unit = { state ->
        checkNotNull(state)
        itemChangedEvent.dispatch(state)
    }

    /**
     * Maps a category id to the instance currently shown. loadItems skips "banner", and a category
     * dropped by a reload task is removed.
     */
    val categoryMap: MutableMap<String, CategoryViewItem> = HashMap()

    private val repositories: MutableMap<String, LandscapeRepository2> = HashMap()

    /**
     * Sets both the order in which loadItems asks repositories for categories and the sort rank
     * used by compareCategories.
     */
    private val repositoryOrder: MutableList<String> = ArrayList()

    private val createLandscapeCategory: Lazy<CategoryViewItem> = lazy { CreateLandscapeItemProvider.instance }

    private val currentCategory: Lazy<CategoryViewItem> = lazy { CurrentLandscapeItemProvider.instance }

    @JvmField
    var itemChangedEvent: EventSignal<LandscapeItemState> = EventSignal()

    private val logTag = "$clientTag::ViewItemRepository"

    /**
     * Repositories added with inOrder false stay reachable through getRepository but are neither
     * loaded nor ranked. With the flag off the order is create_landscape, native, random, near,
     * author, recent, showcaseRepo. With it on, only native, near and showcaseRepo are used.
     */
    init {
        MiscHelper.flushCache()

        val flags = Platform.FeatureFlags
        flags.isEnabled
        if (!flags.isEnabled) {
            repositoryOrder.add("create_landscape")
        }

        val nativeRepo = NativeLandscapeRepository()
        addRepository("native", nativeRepo, true)
        nativeRepo.changeEvent.addFunction(nativeItemHandler)

        val randomRepo = RandomLandscapeRepository()
        addRepository("random", randomRepo, !flags.isEnabled)

        val nearRepo = NearbyLandscapeRepository()
        addRepository("near", nearRepo, true)

        val authorRepo = AuthorLandscapeRepository
        addRepository("author", authorRepo, !flags.isEnabled)

        authorRepo.changeEvent.addFunction(authorItemHandler)

        val recentRepo = RecentLandscapeRepository
        addRepository("recent", recentRepo, !flags.isEnabled)
        recentRepo.changeEvent.addFunction(recentItemHandler)

        val showcaseRepo = ShowcaseViewItemRepository()
        addRepository("showcaseRepo", showcaseRepo, true)
        showcaseRepo.resultSignal.addFunction(categoriesLoadedHandler)
    }

    /**
     * Only author and recent can be loaded. Any other id is reported and gives null, which makes
     * the reload task's doRun stop early.
     */
    private fun loadCategoryItems(category: String): List<LandscapeViewItem>? {
        writeLog(logTag, "loadCategoryItems: $category")
        return when (category) {
            "author" -> {
                val repo = getRepository<AuthorLandscapeRepository>("author")
                    ?: error("Required value was null.")
                repo.loadLandscapes()
            }
            "recent" -> {
                val repo = getRepository<RecentLandscapeRepository>("recent")
                    ?: error("Required value was null.")
                repo.loadRecent()
            }
            else -> {
                CrashReporter.report(Exception("loadCategoryItems NOT implemented for $category"))
                null
            }
        }
    }

    /**
     * Returns a sorted copy and leaves the input list unchanged. sortWith is stable, so categories
     * without a rank keep their relative order.
     */
    private fun sortCategories(list: List<CategoryViewItem>): MutableList<CategoryViewItem> {
        val copy = list.toMutableList()
        copy.sortWith { cat1, cat2 -> compareCategories(cat1, cat2) }
        return copy
    }

    // Categories listed in repositoryOrder come first, in that order
    private fun compareCategories(cat1: CategoryViewItem, cat2: CategoryViewItem): Int {
        // Worked example with order [native, near, showcaseRepo]: native against near gives 0 - 1
        // = -1. Ranked against unranked gives -1 or 1, so the ranked one comes first. Two unranked
        // categories give 0.
        val hasRank1 = repositoryOrder.indexOf(cat1.id) >= 0
        val hasRank2 = repositoryOrder.indexOf(cat2.id) >= 0
        return if (hasRank1 && hasRank2) {
            repositoryOrder.indexOf(cat1.id) - repositoryOrder.indexOf(cat2.id)
        } else if (!hasRank2) {
            if (hasRank1) -1 else 0
        } else {
            1
        }
    }

    /**
     * Needs an existing random category with at least one item. It reports a loaded state only
     * when updateThumbnail actually changed the first item's thumbnail URL.
     */
    private fun reloadRandomCategory() {
        val category = categoryMap["random"] ?: error("Required value was null.")
        val oldUrl = category.items[0].thumbnailUrl

        val repo = getRepository<RandomLandscapeRepository>("random")
            ?: error("Required value was null.")
        repo.updateThumbnail(category)

        if (category.items[0].thumbnailUrl != oldUrl) {
            val state = LandscapeCategoryState("random")
            state.loaded = true
            onCategoryStateChanged(state)
        }
    }

    /**
     * Adds an empty stub recent category only while the flag is off. It needs categories already
     * published, then re-sorts the list so recent takes its ranked place.
     */
    private fun ensureRecentCategory() {
        if (getCategory("recent") != null) return
        val category = CategoryViewItem("recent", Strings.get("Recent"))
        category.items.clear()
        val flags = Platform.FeatureFlags
        if (!flags.isEnabled) {
            category.stub = true
        }
        if (!flags.isEnabled) {
            categoryMap[category.id] = category
            val list = categories.value ?: error("Required value was null.")
            list.add(category)
            categories.value = sortCategories(list)
        }
    }

    /**
     * A missing category throws when crash reporting is enabled. Otherwise it is reported and no
     * task is started.
     */
    private fun startReloadTask(category: String): Task2? {
        val categoryViewItem = getCategory(category)
        if (Config.crashReportingEnabled && categoryViewItem == null) {
            throw IllegalStateException("Category item missing")
        }
        if (categoryViewItem == null) {
            CrashReporter.report(IllegalStateException("Category item missing"))
            return null
        }

        val task = object : CoroutineTask(getTaskScheduler()) {
            private var state: LandscapeCategoryState? = null

            override fun doRun() {
                writeLog(logTag, "startReloadTask: doRun")
                // Runs on the task scheduler. A null result leaves state null, so doFinish does
                // nothing.
                val items = loadCategoryItems(category) ?: return
                writeLog(logTag, "startReloadTask: ${items.size} items loaded in category $category")

                val s = LandscapeCategoryState(category)
                // For any category except author, an empty load sets selected. That leaves loaded
                // unset and makes doFinish drop the category from both the map and the list.
                if ("author" != categoryViewItem.id) {
                    s.selected = items.isEmpty()
                }
                if (!s.selected) {
                    s.loaded = true
                }
                state = s
            }

            override fun doFinish(e: TaskEvent) {
                val localState = state ?: return
                // The shown items are not the loaded list: the copy is emptied and refilled from
                // the repository by updateCategoryViewItem.
                categoryViewItem.stub = false
                val newCategory = categoryViewItem.copy()
                newCategory.items.clear()
                updateCategoryViewItem(newCategory)

                categoryMap[category] = newCategory
                // Example: a refilled category with 3 items gets showMore true, while one with 2
                // gets false.
                newCategory.showMore = newCategory.items.size > 2

                // If no list is published yet, the map still gets the new copy, but the list and
                // the onCategoryStateChanged callback are skipped.
                val catList = categories.value ?: return
                if (!localState.selected) {
                    val find = catList.indexOfFirst { it.id == category }
                    // The published list is changed in place rather than assigned anew.
                    if (find != -1) catList[find] = newCategory
                } else {
                    categoryMap.remove(category)
                    catList.remove(categoryViewItem)
                }
                onCategoryStateChanged(localState)
            }
        }
        task.start()
        return task
    }

    /**
     * Fills a category from its repository. For recent it stops early when the repository holds no
     * landscapes, and otherwise marks the item whose landscapeId matches the selected id.
     */
    private fun updateCategoryViewItem(category: CategoryViewItem) {
        MiscHelper.flushCache()
        writeLog(logTag, "updateCategoryViewItem: ${category.id}")

        when (category.id) {
            "author" -> {
                val repo = getRepository<AuthorLandscapeRepository>("author")
                repo?.fillCategory(category)
            }
            "recent" -> {
                val repo = getRepository<RecentLandscapeRepository>("recent")
                    ?: error("Required value was null.")
                if (repo.landscapes.isEmpty()) return
                repo.fillCategory(category)
                if (landscapeOrganizerParams.selectedId == null) return
                val selectedItem = category.items.find { it.landscapeId == landscapeOrganizerParams.selectedId }
                selectedItem?.isSelected = true
            }
            else -> CrashReporter.report(Exception("reloadCategoryItems NOT implemented for ${category.id}"))
        }
    }

    /**
     * Finds the active native item with the same landscapeId and dispatches a state carrying that
     * item and its index in the native category. If there is no match, nothing is sent.
     */
    private fun onNativeItemStateChanged(state: LandscapeItemState) {
        val item = state.item
        val category = categoryMap["native"] ?: return
        val index = category.items.indexOfFirst { it.isActive && it.landscapeId == item.landscapeId }
        if (index != -1) {
            val newState = LandscapeItemState(index, category.items[index], state.isAdded, state.isRemoved)
            itemChangedEvent.dispatch(newState)
        }
    }

    /**
     * An added state replaces an item that already has the same landscapeId and never appends. A
     * removed state deletes that item. The state is dispatched in every case, even when the
     * category or item is missing.
     */
    private fun onItemStateChanged(state: LandscapeItemState) {
        if (state.isAdded) {
            val category = categoryMap[state.categoryId]
            if (category != null) {
                val index = category.items.indexOfFirst { it.landscapeId == state.item.landscapeId }
                if (index != -1) category.items[index] = state.item
            }
        } else if (state.isRemoved) {
            val category = categoryMap[state.categoryId]
            if (category != null) {
                val index = category.items.indexOfFirst { it.landscapeId == state.item.landscapeId }
                if (index != -1) category.items.removeAt(index)
            }
        }
        itemChangedEvent.dispatch(state)
    }

    private fun addRepository(key: String, repository: LandscapeRepository2, inOrder: Boolean) {
        repositories[key] = repository
        if (inOrder) repositoryOrder.add(key)
    }

    /**
     * Random items cannot be deleted, and their thumbnail comes from the short id parsed out of
     * the full id.
     */
    private fun createRandomItem(id: String): LandscapeViewItem {
        val item = LandscapeViewItem("random", id)
        val shortId = LandscapeServer.parseShortId(id)
        item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
        item.isDeletable = false
        item.shortId = shortId
        return item
    }

    /**
     * Returns the first item that matches both the id and the condition.
     */
    private fun findItem(list: List<LandscapeViewItem>, landscapeId: String, condition: (LandscapeViewItem) -> Boolean): LandscapeViewItem? {
        for (i in list) {
            if (i.landscapeId == landscapeId && condition(i)) {
                return i
            }
        }
        return null
    }

    /**
     * Keeps earlier categories that are neither server categories nor "banner", in their old
     * order, then appends the new server categories. Earlier server categories are dropped from
     * the list, but their map entries are only overwritten when the same id arrives again.
     */
    private fun mergeCategories(items: List<CategoryViewItem>) {
        val itemsPrev = categories.value ?: emptyList()
        val mergedItems = ArrayList<CategoryViewItem>(items.size + 5)

        itemsPrev.forEach {
            if (!it.isServerCategory && it.id != "banner") {
                mergedItems.add(it)
            }
        }

        for (item in items) {
            categoryMap[item.id] = item
            mergedItems.add(item)
        }

        categories.value = mergedItems
    }

    /**
     * Gives false when there is no showcase repository or no result yet, as well as while it is
     * loading.
     */
    fun isShowcaseLoaded(): Boolean {
        val repo = getRepository<ShowcaseViewItemRepository>("showcaseRepo")
        return repo?.resultSignal?.value?.let { !it.isLoading } ?: false
    }

    /**
     * Only author and recent items can be removed; any other category throws.
     */
    fun removeItem(item: LandscapeViewItem) {
        when (item.categoryId) {
            "author" -> {
                val repo = getRepository<AuthorLandscapeRepository>("author")
                repo?.removeLandscape(item)
            }
            "recent" -> {
                val repo = getRepository<RecentLandscapeRepository>("recent")
                repo?.removeLandscape(item)
            }
            else -> throw IllegalStateException("Not supported")
        }
    }

    /**
     * Each repository gets the list built so far and returns a new list to continue with.
     */
    fun loadItems() {
        MiscHelper.flushCache()

        val startTime = nowMillis()
        var categoryList: MutableList<CategoryViewItem> = ArrayList()

        for (key in repositoryOrder) {
            val repo = repositories[key]
            if (repo != null) {
                categoryList = ArrayList(repo.addCategories(categoryList))
            }
            // Keys without a repository add the built-in create or current category, except in
            // preview mode.
            if (repo != null || landscapeOrganizerParams.isPreview) continue
            if (key == "create_landscape") {
                categoryList.add(getCreateLandscapeCategory())
            } else if (key == "current") {
                categoryList.add(getCurrentCategory())
            }
        }

        // categoryMap is filled before reloads start because startReloadTask looks categories up
        // there. Stub categories, and author categories holding purchased items, are reloaded.
        for (category in categoryList) {
            if (category.id != "banner") {
                categoryMap[category.id] = category
            }
            if (category.stub || (category.id == "author" && category.items.any { it.isPurchased })) {
                reloadCategoryItems(category.id)
            }
        }

        val time = nowMillis() - startTime
        writeLog(logTag, "loadItems: finished in $time ms")
        categories.value = categoryList
    }

    fun onLandscapesDeleted(category: String, items: List<LandscapeViewItem>) {
        writeLog(logTag, "onLandscapesDeletedFromCategory: cat=$category, count=${items.size}")
        reloadCategoryItems(category)
    }

    /**
     * Random is refreshed at once and returns no task. Every other id goes through
     * startReloadTask.
     */
    fun reloadCategoryItems(category: String): Task2? {
        writeLog(logTag, "reloadCategoryItems: $category")
        MiscHelper.flushCache()
        if (category == "random") {
            reloadRandomCategory()
            return null
        }
        // This is read before ensureRecentCategory runs, so a recent category created just now is
        // not marked as a stub here, but startReloadTask still finds it.
        var categoryViewItem = getCategory(category)
        if (categoryViewItem == null && category == "recent") {
            ensureRecentCategory()
        }
        if (categoryViewItem != null && categoryViewItem.items.isEmpty() && categories.value != null) {
            categoryViewItem.stub = true
            // Assigning the same list again republishes it, so the stub state shows.
            categories.value = categories.value
        }
        return startReloadTask(category)
    }

    /**
     * The nearby repository is always registered, so locationInfo must be non-null or this throws.
     * Random is enabled only when the selected category id is "#random".
     */
    fun setLandscapeOrganizerParams(landscapeOrganizerParams: LandscapeOrganizerParams) {
        this.landscapeOrganizerParams = landscapeOrganizerParams

        getRepository<NativeLandscapeRepository>("native")?.applyParams(this.landscapeOrganizerParams)
        getRepository<AuthorLandscapeRepository>("author")?.selection = this.landscapeOrganizerParams
        getRepository<RecentLandscapeRepository>("recent")?.selection = this.landscapeOrganizerParams
        getRepository<RandomLandscapeRepository>("random")?.randomEnabled = "#random" == this.landscapeOrganizerParams.selectedCategoryId

        val nearbyRepo = getRepository<NearbyLandscapeRepository>("near")
        if (nearbyRepo != null) {
            val locationInfo = this.landscapeOrganizerParams.locationInfo ?: error("Required value was null.")
            nearbyRepo.setLocationInfo(locationInfo)
        }
    }

    /**
     * Does nothing if the showcase has no data, or if the category or landscape is not found.
     * Otherwise it asks the repository to refresh that item's access.
     */
    fun removeShowcaseItem(category: String, landscapeId: String) {
        val repo = getRepository<LandscapeRepository2>("showcaseRepo")
        if (repo is ShowcaseViewItemRepository) {
            val allCategories = repo.resultSignal.value.data
            if (allCategories != null) {
                val targetCategory = allCategories.find { it.id == category }
                if (targetCategory != null) {
                    val targetLandscape = targetCategory.items.find { it.landscapeId == landscapeId }
                    if (targetLandscape != null) {
                        repo.refreshItemAccess(targetLandscape)
                    }
                }
            }
        }
    }

    /**
     * Throws when the item has no landscapeInfo. Only the author and recent repositories decide;
     * every other category gives false.
     */
    fun canDelete(item: LandscapeViewItem): Boolean {
        val landscapeInfo = item.landscapeInfo ?: error("Required value was null.")
        landscapeInfo.localPath

        if (item.categoryId == "author") {
            val repo = repositories["author"]
            if (repo is AuthorLandscapeRepository) {
                return repo.canDelete(item)
            }
        }

        if (item.categoryId == "recent") {
            val repo = repositories["recent"]
            if (repo is RecentLandscapeRepository) {
                return repo.canDelete(item)
            }
        }

        return false
    }

    /**
     * Author is checked before recent, so a landscape available in both is reported as author.
     */
    fun findCategoryForLandscape(landscapeId: String): String? {
        val authorRepo = getRepository<AuthorLandscapeRepository>("author")
        if (authorRepo?.isLandscapeAvailable(landscapeId) == true) {
            return "author"
        }

        val recentRepo = getRepository<RecentLandscapeRepository>("recent")
        if (recentRepo?.isLandscapeAvailable(landscapeId) == true) {
            return "recent"
        }

        writeLog(logTag, "Could not find category for $landscapeId")
        return null
    }

    /**
     * Unsubscribes the showcase, author and recent handlers, disposes the showcase and native
     * repositories, then clears both outgoing signals.
     */
    fun dispose() {
        getRepository<ShowcaseViewItemRepository>("showcaseRepo")?.let {
            it.resultSignal.removeFunction(categoriesLoadedHandler)
            it.dispose()
        }

        getRepository<AuthorLandscapeRepository>("author")?.changeEvent?.removeFunction(authorItemHandler)
        getRepository<RecentLandscapeRepository>("recent")?.changeEvent?.removeFunction(recentItemHandler)
        getRepository<NativeLandscapeRepository>("native")?.dispose()

        itemChangedEvent.clear()
        categories.clear()
    }

    /**
     * Gives null when the random repository has no current id.
     */
    fun getRandomItem(): LandscapeViewItem? {
        val repo = getRepository<RandomLandscapeRepository>("random")
            ?: error("Required value was null.")
        val id = repo.currentRandomId() ?: return null
        return createRandomItem(id)
    }

    /**
     * Author items come straight from the repository. Other categories are searched in the cached
     * categoryMap.
     */
    fun getItem(categoryId: String, landscapeId: String): LandscapeViewItem? {
        if (categoryId != "author") {
            val category = categoryMap[categoryId] ?: return null
            return category.items.find { it.landscapeId == landscapeId }
        }
        val repo = getRepository<AuthorLandscapeRepository>("author")
        return repo?.findLandscape(landscapeId)
    }

    /**
     * Throws if no category list has been published. Categories are searched in list order, and
     * the first match is returned.
     */
    fun findLandscapeItem(landscapeId: String, condition: (LandscapeViewItem) -> Boolean): LandscapeViewItem? {
        val catList = categories.value ?: error("Required value was null.")
        for (cat in catList) {
            val item = findItem(cat.items, landscapeId, condition)
            if (item != null) return item
        }
        return null
    }

    fun getShowcaseRepo(): ShowcaseViewItemRepository {
        return getRepository<ShowcaseViewItemRepository>("showcaseRepo")
            ?: error("Required value was null.")
    }

    private fun getCreateLandscapeCategory(): CategoryViewItem {
        return createLandscapeCategory.value
    }

    private fun getCurrentCategory(): CategoryViewItem {
        return currentCategory.value
    }

    /**
     * Generic erasure makes the cast unchecked, so asking for the wrong type fails with
     * ClassCastException where the result is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> getRepository(key: String): T? {
        return repositories[key] as T?
    }

    /**
     * Locks on this instance while reading categoryMap.
     */
    @Synchronized
    fun getCategory(category: String): CategoryViewItem? {
        return categoryMap[category]
    }
}

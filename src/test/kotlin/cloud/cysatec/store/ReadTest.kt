/*
 * Tests the read side of a synced store: lookups by id, number and name, paging through getAll,
 * max revisions, and conditions built from JSON paths into the stored documents. Most tests start
 * from shop(), which writes three products and three prices into the cloud files and syncs them
 * into a fresh SQLite store. The path tests then compare the numbers of the documents that a
 * condition selects. Paths start at jsonPathFrom on a DAO with a model property. They are extended
 * with /, extract, first, atIndex, last or withKey before where, between, like, inList or isNull
 * turns them into an Exposed condition.
 */
package cloud.cysatec.store

import cloud.cysatec.model.Image
import cloud.cysatec.model.ModelReference
import cloud.cysatec.model.Price
import cloud.cysatec.model.Product
import cloud.cysatec.model.ProductType
import cloud.cysatec.store.CloudFiles.Companion.doc
import cloud.cysatec.store.CloudFiles.Companion.id
import cloud.cysatec.store.dao.ImageDao
import cloud.cysatec.store.dao.PriceDao
import cloud.cysatec.store.dao.ProductDao
import cloud.cysatec.store.json.BetweenGenericEncoder
import cloud.cysatec.store.json.BetweenGenericDecoder
import cloud.cysatec.store.json.ExposedOperator
import cloud.cysatec.store.json.ExposedOperatorComparable
import cloud.cysatec.store.json.InListGenericDecoder
import cloud.cysatec.store.json.InListGenericEncoder
import cloud.cysatec.store.json.InternalCheckListGenericEncoder
import cloud.cysatec.store.json.InternalCheckListGenericDecoder
import cloud.cysatec.store.json.JsonQueryGenericEncoder
import cloud.cysatec.store.json.JsonQueryGenericDecoder
import cloud.cysatec.store.json.all
import cloud.cysatec.store.json.asExpression
import cloud.cysatec.store.json.atIndex
import cloud.cysatec.store.json.between
import cloud.cysatec.store.json.div
import cloud.cysatec.store.json.extract
import cloud.cysatec.store.json.extractByteArray
import cloud.cysatec.store.json.extractEnumValue
import cloud.cysatec.store.json.first
import cloud.cysatec.store.json.inList
import cloud.cysatec.store.json.isNotNull
import cloud.cysatec.store.json.isNull
import cloud.cysatec.store.json.jsonPathFrom
import cloud.cysatec.store.json.jsonQuery
import cloud.cysatec.store.json.last
import cloud.cysatec.store.json.like
import cloud.cysatec.store.json.notInList
import cloud.cysatec.store.json.notLike
import cloud.cysatec.store.json.selectFromTree
import cloud.cysatec.store.json.where
import cloud.cysatec.store.json.withKey
import java.io.File
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greater
import org.junit.jupiter.api.io.TempDir

class ReadTest {
    @TempDir
    lateinit var dir: File

    private val cloud by lazy { CloudFiles(dir) }

    /**
     * Adds tags, quantities and productType to a base product document by map plus. A null tags
     * list leaves the member out altogether, which the isNull checks rely on.
     */
    private fun product(n: Int, name: String, tags: List<String>?, quantities: Map<String, Long>, type: ProductType) =
        JsonObject(doc(Product::class, n, name = name, number = "P-$n") + buildJsonObject {
            tags?.let { putJsonArray("tags") { it.forEach { tag -> add(JsonPrimitive(tag)) } } }
            putJsonObject("quantities") { quantities.forEach { (key, value) -> put(key, value) } }
            put("productType", type.name)
        })

    /**
     * Three products and a price for each, synced into a new store.
     */
    private fun shop(): CloudApiStore = runBlocking {
        // Coffee has the tags hot and drink with main 5. Tea has hot with main 12 and back 3. Cake
        // has no tags and an empty quantities object.
        cloud.write(
            Product::class,
            product(1, "Coffee", listOf("hot", "drink"), mapOf("main" to 5), ProductType.ARTICLE),
            product(2, "Tea", listOf("hot"), mapOf("main" to 12, "back" to 3), ProductType.SERVICE),
            product(3, "Cake", null, mapOf(), ProductType.ARTICLE),
        )
        cloud.write(Price::class, *(1..3).map { n ->
            JsonObject(doc(Price::class, n, number = "R-$n") + buildJsonObject {
                putJsonObject("product") { put("id", id(Product::class, n).toString()); put("number", "P-$n") }
            })
        }.toTypedArray())
        // apply returns the store after both types have been synced.
        cloud.store().apply { update(arrayOf(Product::class, Price::class)) }
    }

    /**
     * There are two overloads because some DAO queries return lists and others return sequences.
     */
    private fun Iterable<Product>.numbers() = map { it.number }.toSet()
    private fun Sequence<Product>.numbers() = map { it.number }.toSet()

    /**
     * Both helpers call getFilteredDocuments without a db argument and reduce the result to the
     * set of document numbers.
     */
    private fun prices(where: () -> Op<Boolean>) = PriceDao.getFilteredDocuments { where() }.map { it.number }.toSet()

    private fun products(where: () -> Op<Boolean>) = ProductDao.getFilteredDocuments { where() }.numbers()

    @Test
    fun `lookups by type, id, number and name`() = runBlocking {
        val store = shop()
        // All three lookups return the same ProductDao object, whether by reified type, by KClass
        // or from the companion.
        assertSame(ProductDao, store.stored<Product>())
        assertSame(ProductDao, store.stored(Product::class))
        assertSame(ProductDao, CloudApiStore.stored(Product::class))
        assertEquals("Tea", ProductDao.getById(id(Product::class, 2), store.db)?.name)
        // Product 9 was never written, so the lookup gives null instead of throwing.
        assertNull(ProductDao.getById(id(Product::class, 9), store.db))
        assertEquals(setOf("P-2"), ProductDao.getByName("Tea", db = store.db).numbers())
        assertEquals("Cake", ProductDao.getActiveByNumber("P-3", store.db)?.name)
        assertEquals(3L, ProductDao.count(store.db))
        // Revisions 1 to 3 were synced, so the max revision is 3.
        assertEquals(3L, ProductDao.getMaxRevision(store.db))
        ProductDao.clear(store.db)
        assertEquals(0L, ProductDao.count(store.db))
    }

    @Test
    fun `a number held by an active and an inactive row`() = runBlocking {
        cloud.write(Product::class, doc(Product::class, 1, number = "P-1", name = "old", active = false), doc(Product::class, 2, number = "P-1", name = "new"))
        // keepDeleted stores the inactive row too, so both rows with number P-1 exist.
        val store = cloud.store { initializeWithDeleted = true; keepDeleted = true }
        store.update(arrayOf(Product::class))
        // Without includeDeleted only the active row is returned, for lookups by number and by
        // name alike.
        assertEquals(listOf("new"), ProductDao.getByNumber("P-1", db = store.db).map { it.name })
        assertEquals(setOf("old", "new"), ProductDao.getByNumber("P-1", includeDeleted = true, db = store.db).map { it.name }.toSet())
        assertEquals(listOf<Product>(), ProductDao.getByName("old", db = store.db))
        assertEquals(listOf("old"), ProductDao.getByName("old", includeDeleted = true, db = store.db).map { it.name })
    }

    @Test
    fun `the max revision comes from Revisions, else the table, else 0`() = runBlocking {
        val store = cloud.store()
        store.createTables(setOf(ProductDao))
        // On a freshly created, empty table the max revision is 0.
        assertEquals(0L, ProductDao.getMaxRevision(store.db))
        cloud.write(Product::class, doc(Product::class, 1, revision = 7))
        store.updateById<Product>(id(Product::class, 1))
        assertEquals(7L, ProductDao.getMaxRevision(store.db))
        // The value 9 written into Revisions wins over the table's highest revision, 7.
        Revisions.updateRevision(9, ProductDao.tableName, store.db)
        assertEquals(9L, ProductDao.getMaxRevision(store.db))
    }

    private fun walk(count: Int): CloudApiStore = runBlocking {
        // Writes count active documents with revisions 1 to count, plus one inactive document at
        // revision count + 1, into a database named after count so that separate calls do not
        // share files.
        cloud.write(Product::class, *(1..count).map { doc(Product::class, it) }.toTypedArray() + doc(Product::class, count + 1, active = false))
        cloud.store("walk$count.db") { initializeWithDeleted = true; keepDeleted = true }.apply { update(arrayOf(Product::class)) }
    }

    @Test
    fun `getAll walks every document once, in pages`() {
        val store = walk(250)
        // The revisions are sorted before comparing, so this checks only that each revision
        // appears exactly once, not their order.
        assertEquals((1..250L).toList(), ProductDao.getAll(db = store.db).map { it.revision!! }.sorted().toList())
        // That is 250 active documents plus the inactive one at revision 251.
        assertEquals(251, ProductDao.getAll(includeDeleted = true, db = store.db).count())
        // Starting after revision 200 gives 201 to 250 in ascending order, without sorting here.
        assertEquals((201..250L).toList(), ProductDao.getAll(db = store.db, revision = 200).map { it.revision!! }.toList())
        // Only the filter decides here: revisions 101 to 250 give 150, and the inactive row at 251
        // makes 151.
        assertEquals(151, ProductDao.getFilteredDocuments(store.db) { ProductDao.revision greater 100L }.count())
    }

    @Test
    fun `a page boundary of exactly 100 rows, and one more`() {
        // 100 and 101 active rows, with the inactive extra excluded, check that no row is lost or
        // repeated at the page boundary that the test's name gives.
        assertEquals(100, ProductDao.getAll(db = walk(100).db).count())
        assertEquals(101, ProductDao.getAll(db = walk(101).db).count())
    }

    @Test
    fun `an empty table yields nothing`() = runBlocking {
        val store = cloud.store()
        store.createTables(setOf(ProductDao))
        // An empty table yields empty results from all three queries rather than errors.
        assertEquals(0, ProductDao.getAll(db = store.db).count())
        assertEquals(0, ProductDao.getFilteredDocuments(store.db) { Op.TRUE }.count())
        assertEquals(listOf<Product>(), ProductDao.getByNumber("P-1", db = store.db))
    }

    @Test
    fun `JSON path conditions select documents`() {
        shop()
        // The path reaches Price.product.number; the explicit DAO type argument fixes the path's
        // table, while the other two type arguments are inferred.
        val productNumber = PriceDao.jsonPathFrom<PriceDao, _, _>(Price::product) / ModelReference::number
        assertEquals(setOf("R-2"), prices { productNumber.where(ExposedOperator.EQUAL, "P-2") })
        assertEquals(setOf("R-1", "R-3"), prices { productNumber.where(ExposedOperator.NOT_EQUAL, "P-2") })
        // The comparison is on text, and P-2 and P-3 sort after P-1.
        assertEquals(setOf("R-2", "R-3"), prices { productNumber.where(ExposedOperatorComparable.GREATER, "P-1") })
        // between includes both ends, so P-1 and P-2 match.
        assertEquals(setOf("R-1", "R-2"), prices { productNumber.between("P-1", "P-2") })
        assertEquals(setOf("R-1", "R-2", "R-3"), prices { productNumber.like("P-%") })
        assertEquals(setOf(), prices { productNumber.notLike("P-%") })

        // extract gives a path to the UUID id, which is compared against the ids that id() builds
        // for products 1 and 3.
        val productId = PriceDao.jsonPathFrom<PriceDao, _, _>(Price::product).extract(ModelReference::id)
        assertEquals(setOf("R-1", "R-3"), prices { productId.inList(listOf(id(Product::class, 1), id(Product::class, 3))) })
        assertEquals(setOf("R-2"), prices { productId.notInList(listOf(id(Product::class, 1), id(Product::class, 3))) })

        // productType holds the enum's name in the document, and matching SERVICE selects only
        // Tea, P-2.
        val type = ProductDao.jsonPathFrom<ProductDao, _, _>(Product::productType).extractEnumValue<_, _, ProductType>()
        assertEquals(setOf("P-2"), products { type.where(ExposedOperator.EQUAL, ProductType.SERVICE) })
    }

    @Test
    fun `a byte array path compares the image data that a sync exported`() = runBlocking {
        // Each image carries imageData as the Base64 of the single byte n.
        cloud.write(Image::class, *(1..2).map { n ->
            JsonObject(doc(Image::class, n) + ("imageData" to JsonPrimitive(Base64.getEncoder().encodeToString(byteArrayOf(n.toByte())))))
        }.toTypedArray())
        // exportImageData is set on this store, and the query finds N-2 by its byte 2.
        cloud.store { exportImageData = true }.update(arrayOf(Image::class))
        val data = ImageDao.jsonPathFrom<ImageDao, _, _>(Image::imageData).extractByteArray()
        assertEquals(listOf("N-2"), ImageDao.getFilteredDocuments { data.where(ExposedOperator.EQUAL, byteArrayOf(2)) }.map { it.number }.toList())
    }

    @Test
    fun `JSON paths through a list index, a map key and to an absent member`() {
        shop()
        val tags = ProductDao.jsonPathFrom<ProductDao, _, _>(Product::tags)
        // The first tag is hot for both Coffee and Tea.
        assertEquals(setOf("P-1", "P-2"), products { tags.first<_, String, _, _>().where(ExposedOperator.EQUAL, "hot") })
        // The index is zero-based, so index 1 is Coffee's second tag, drink.
        assertEquals(setOf("P-1"), products { tags.atIndex<_, String, _, _>(1).where(ExposedOperator.EQUAL, "drink") })
        // Coffee's last tag is drink, so only Tea matches.
        assertEquals(setOf("P-2"), products { tags.last<_, String, _, _>().where(ExposedOperator.EQUAL, "hot") })
        // Cake's document has no tags member at all, and that counts as null.
        assertEquals(setOf("P-3"), products { tags.isNull() })
        assertEquals(setOf("P-1", "P-2"), products { tags.isNotNull() })

        val quantities = ProductDao.jsonPathFrom<ProductDao, _, _>(Product::quantities)
        // main is 5 for Coffee, 12 for Tea and absent for Cake, so only Tea exceeds 10.
        assertEquals(setOf("P-2"), products { quantities.withKey<_, Long, _, _>("main").where(ExposedOperatorComparable.GREATER, 10L) })
        // Only Tea has a back key; Cake's empty map counts as null, just like Coffee's missing
        // key.
        assertEquals(setOf("P-1", "P-3"), products { quantities.withKey<_, Long, _, _>("back").isNull() })
    }

    @Test
    fun `jsonQuery returns each matching row with the typed value at the path`() {
        shop()
        val product = PriceDao.jsonPathFrom<PriceDao, _, _>(Price::product)
        // Each result row carries the price's id, number, active flag and revision beside
        // queryResult, the value at the path, which is P-2 for R-2.
        val number = PriceDao.jsonQuery(product / ModelReference::number) { PriceDao.number eq "R-2" }.single()
        assertEquals(listOf(id(Price::class, 2), "R-2", true, 2L, "P-2"), with(number) { listOf(id, this.number, active, revision, queryResult) })
        // Without a where lambda every row is returned, and queryResult is typed, here as a UUID.
        assertEquals(setOf(id(Product::class, 1), id(Product::class, 2), id(Product::class, 3)), PriceDao.jsonQuery(product / ModelReference::id).map { it.queryResult }.toSet())
        val main = ProductDao.jsonPathFrom<ProductDao, _, _>(Product::quantities).withKey<_, Long, _, _>("main")
        assertEquals(listOf(12L), ProductDao.jsonQuery(main) { ProductDao.number eq "P-2" }.map { it.queryResult })
    }

    @Test
    fun `selectFromTree returns each document whose tree holds a matching element once`() {
        shop()
        val tags = ProductDao.jsonPathFrom<ProductDao, _, _>(Product::tags)
        // all applies the condition to each element of the tags array, and Coffee and Tea both
        // hold hot.
        assertEquals(setOf("P-1", "P-2"), ProductDao.selectFromTree(tags) { tags.all<_, String, _, _>().asExpression() eq "hot" }.numbers())
        // Only Coffee holds drink.
        assertEquals(setOf("P-1"), ProductDao.selectFromTree(tags) { tags.all<_, String, _, _>().asExpression() eq "drink" }.numbers())
    }

    @Test
    fun `the untyped JSON encoders take any serializable value and the decoders any JSON text`() {
        val encoders = listOf(BetweenGenericEncoder, InListGenericEncoder, InternalCheckListGenericEncoder, JsonQueryGenericEncoder)
        // Each encoder gives quoted text for a String and a bare number for a Long.
        assertEquals(encoders.map { "\"hot\"" to "5" }, encoders.map { it("hot") to it(5L) })
        val decoders = listOf(BetweenGenericDecoder, InListGenericDecoder, InternalCheckListGenericDecoder, JsonQueryGenericDecoder)
        // The decoders return a JSON tree, so 5 comes back as JsonPrimitive(5), not as a Kotlin
        // number.
        assertEquals(decoders.map { JsonPrimitive(5) }, decoders.map { it("5") })
    }
}

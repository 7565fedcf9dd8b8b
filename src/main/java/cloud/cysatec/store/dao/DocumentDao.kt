package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.model.WithRevision
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import java.util.UUID
import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.max
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * A [Table] in an exposed database schema extended with helper functions for storing [WithRevision] implementations
 *
 * @property id The primary key of the table
 * @property number The _number_ property of the object, used for lookups by number
 * @property name The _name_ property of the object
 * @property revision The property holding the _revision_ of the object, used for delta updates
 * @property active A flag indicating if the object is still considered active
 * @property document The stored document
 */
abstract class DocumentDao<T : WithRevision>(override val tableName: String) : Table(tableName) {

    abstract val id: Column<UUID>
    abstract val number: Column<String>
    abstract val name: Column<String>
    abstract val revision: Column<Long>
    abstract val active: Column<Boolean>
    abstract val document: Column<T>

    /**
     * Update the store with new data from the [CloudApiClient]
     *
     * @param client The client to use to fetch updates
     * @param storeConfig The current _store_ configuration
     * @param db The database to use for the operation
     * @param cloudRevision The revision to use as a mark to fetch data from
     */
    abstract suspend fun update(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?)

    /**
     * Fetch and store a document by ID
     *
     * @param id The ID of the document to fetch
     * @param db The database to use for the operation
     */
    abstract suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID)

    fun getById(id: UUID, db: Database? = null): T? =
        transaction(db) {
            // Returns null when no row has this id.
            selectAll().where { this@DocumentDao.id eq id }.limit(1).map { it[document] }.firstOrNull()
        }

    /**
     * Find documents by number
     *
     * @param number The number to search for
     * @param includeDeleted If true, all documents with the number are returned, otherwise only the first match
     */
    fun getByNumber(number: String, includeDeleted: Boolean = false, db: Database? = null): List<T> =
        transaction(db) {
            selectAll().where {
                val filter = this@DocumentDao.number eq number
                when {
                    includeDeleted -> filter // If we are including deleted then all that matters is the number
                    // With a unique index, at most one row can hold this number, so the active
                    // flag is not checked.
                    CloudApiStore.uniqueIndexOnNumber -> filter // If we have an unique index on the number, no need to filter on active
                    else -> filter and (this@DocumentDao.active eq true) // Otherwise exclude all inactive
                }
            }.let {
                // Unless deleted/inactive rows are included, only the first row is selected
                if (includeDeleted) it else it.limit(1)
            }.mapNotNull {
                it[document]
            }
        }

    /**
     * Get an object by [number]
     *
     * @param number The number of the object to find
     * @param db An optional database to run the query on
     * @return The first object found with the specified [number], or null if there is none
     */
    fun getActiveByNumber(number: String, db: Database? = null): T? = getByNumber(number, false, db).firstOrNull()

    /**
     * Find documents by name
     *
     * @param name The name to search for
     * @param includeDeleted If false, only active documents are returned
     */
    fun getByName(name: String, includeDeleted: Boolean = false, db: Database? = null): List<T> =
        transaction(db) {
            selectAll().where {
                val nameSelector = this@DocumentDao.name eq name
                if (includeDeleted) nameSelector else nameSelector and (this@DocumentDao.active eq true)
            }.mapNotNull {
                it[document]
            }
        }

    /**
     * Get the current _Max_ revision in the table
     *
     * @param db An optional database to run the query on
     * @return The revision recorded in [Revisions] for this table, otherwise the max revision found in the table, or 0 if the table is empty
     */
    fun getMaxRevision(db: Database? = null): Long =
        Revisions.getRevision(tableName, db) ?: transaction(db) {
            // A max over an empty table reads as null, which falls back to 0.
            select(revision.max()).map { it[revision.max()] }.firstOrNull() as? Long ?: 0L
        }

    /**
     * Extracts all objects from the store as a [Sequence], deleted objects are excluded unless [includeDeleted] is set
     */
    fun getAll(includeDeleted: Boolean = false, db: Database? = null, revision: Long? = null) = kotlin.run {

        var morePages = true

        var lastId: UUID? = null
        // The caller's revision is the starting cursor. Rows must have a revision above it, not
        // equal to it.
        var lastRevision: Long? = revision
        // The decision is fixed for the whole sequence: a non-null revision pages by revision
        // order, otherwise by id order.
        val searchByRevision = revision != null

        // Keyset paging: each page runs in its own transaction and resumes after the last row of
        // the previous page, so rows changed between pages can be seen or missed. A sequence from
        // generateSequence with no seed can be iterated only once.
        generateSequence {
            val results = if (morePages) {
                transaction(db) {
                    when {
                        searchByRevision ->
                            this@DocumentDao
                                .selectAll()
                                .where {
                                    // On later pages the cursor is the revision read from the last
                                    // document, not from the revision column.
                                    val revisionSelection = lastRevision?.let { lastRevision ->
                                        this@DocumentDao.revision greater lastRevision
                                    } ?: Op.TRUE
                                    if (includeDeleted) revisionSelection else revisionSelection and (this@DocumentDao.active eq true)
                                }
                                .orderBy(this@DocumentDao.revision)
                        else ->
                            this@DocumentDao
                                .selectAll()
                                .where {
                                    val idSelection = lastId?.let {
                                        this@DocumentDao.id greater it
                                    } ?: Op.TRUE
                                    if (includeDeleted) idSelection else idSelection and (this@DocumentDao.active eq true)
                                }
                                .orderBy(this@DocumentDao.id)
                    }.limit(PAGE_SIZE)
                        .map {
                            it[this@DocumentDao.id] to it[document]
                        }
                }
            } else
                null
            // An empty page leaves the cursors unchanged. That page also ends the sequence below.
            results?.lastOrNull()?.let {
                lastId = it.first
                lastRevision = it.second.revision
            }
            // A full page means there may be more rows to fetch
            morePages = (results?.size ?: 0) == PAGE_SIZE
            // An empty or skipped page yields null, which ends generateSequence. Non-empty pages
            // are flattened into single documents.
            results?.map { it.second }?.takeIf { it.isNotEmpty() }
        }.flatMap { it }
    }

    /**
     * Use an [Op] expression to filter the extracted documents
     *
     * Example, this will extract all documents with a UpdatedAt before the Date December 31, 2025
     * ```kotlin
     * table.getFilteredDocuments {
     *     table.document.jsonb("UpdatedAt", stringParam()) less LocalDate.of(2025, 12, 31).toString()
     * }
     * ```
     *
     * @param db An optional database to run the query on
     * @param where The expression to use
     */
    fun getFilteredDocuments(db: Database? = null, where: SqlExpressionBuilder.() -> Op<Boolean>) = kotlin.run {

        var morePages = true

        var lastId: UUID? = null

        generateSequence {
            val results = if (morePages) {
                transaction(db) {
                    selectAll()
                        .where {
                            // The first page uses only the caller's filter. Later pages also
                            // require an id above the last one returned.
                            lastId?.let {
                                this@DocumentDao.id greater it
                            }?.let {
                                it and where()
                            } ?: where()
                        }
                        .orderBy(this@DocumentDao.id)
                        .limit(PAGE_SIZE)
                        .map {
                            it[this@DocumentDao.id] to it[document]
                        }
                }
            } else
                null
            // The cursor is the id column of the last row, which matches the orderBy on id.
            results?.lastOrNull()?.first?.let {
                lastId = it
            }
            // A full page means there may be more rows to fetch
            morePages = (results?.size ?: 0) == PAGE_SIZE
            results?.map { it.second }?.takeIf { it.isNotEmpty() }
        }.flatMap { it }
    }

    /**
     * Deletes every row in the table regardless of the active flag. This does not reset any
     * revision held in Revisions.
     */
    fun clear(db: Database? = null) =
        transaction(db) {
            deleteAll()
        }

    /**
     * With a unique index on the number, deletes the other rows that hold [number], so that the row
     * of [id] can take it, as a sync does. Runs in the caller's transaction.
     */
    protected fun deleteOthersWithNumber(number: String, id: UUID) {
        if (CloudApiStore.uniqueIndexOnNumber) deleteWhere { (this@DocumentDao.number eq number) and (this@DocumentDao.id neq id) }
    }

    fun count(db: Database? = null) =
        transaction(db) {
            selectAll().count()
        }

    private companion object {
        /**
         * Page size for getAll and getFilteredDocuments. A page exactly this full triggers another
         * fetch.
         */
        private const val PAGE_SIZE = 100
    }
}

/*
 * Mirrors cloud accounts into a local Exposed table, keeping key fields as indexed columns and the
 * whole account as a JSON document. update reads pages either from the accounts API, sorted by
 * revision from the highest stored revision, or from the same table in another database. It
 * applies each page in one transaction: inactive rows are deleted unless deleted rows are kept,
 * the rest are upserted, and the table's stored revision advances. updateById refreshes one
 * account the same way. Writes go through the per-database mutex from CloudApiStore, after the
 * table has been created.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.accounts
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Account
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert
import java.util.UUID

object AccountDao : DocumentDao<Account>("account") {
	override val id = uuid("id")
	/**
	 * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, and update's number
	 * cleanup before upserting depends on the same flag.
	 */
	override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
	override val name = varchar("name", 255).index()
	override val active = bool("active").index()
	override val revision = long("revision").index()
	/**
	 * Column type follows CloudApiStore.useJsonB, and both forms use the CloudApiStore.json
	 * serializer.
	 */
	override val document: Column<Account> =
		if (CloudApiStore.useJsonB) jsonb<Account>("document", CloudApiStore.json)
		else json<Account>("document", CloudApiStore.json)

	override val primaryKey: PrimaryKey
		get() = PrimaryKey(id)

	override suspend fun update(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
		val mutex = CloudApiStore.getMutex(db)
		mutex.withLock {
			transaction(db) {
				SchemaUtils.create(AccountDao)
			}
		}

		// A stored max revision of 0 counts as the first sync, which fetches deleted accounts only
		// when initializeWithDeleted is set.
		val currentMaxRevision = getMaxRevision(db)
		val isNotInitialSync = currentMaxRevision != 0L
		val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted
		if (cloudRevision == currentMaxRevision) return

		if (sourceDb != null) {
			// If we have a sourceDb, we will copy all entries from the source database to this database
			// First check if the table exists in the source database
			val tableExists = transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }
			// Only the part after the last dot is compared, so a schema prefix in the source's
			// table names still matches; with no such table there is nothing to copy.
			if (!tableExists) return
		}

		val flow = if (sourceDb != null) {
			// Source rows are cut into pageSize chunks and paired with a ResultList holding -1
			// counters, so both sources yield the same (items, page) pairs.
			getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map { it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1) }
		} else {
			revisionBasedAutoPaging { lastRevision ->
				client.accounts.getAccounts {
					// The first request starts at the stored max revision, and later pages start
					// from the last revision the paging helper passes in.
					this.revision = lastRevision ?: currentMaxRevision
					sort = "revision"
					this.includeDeleted = includeDeleted
					size = storeConfig.pageSize
				}
			}
		}

		flow
			.collect { (pageResults, page) ->

				val (newList, deleteList) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
				// An active flag of false or null sends a row to the delete list unless
				// keepDeleted is set.
				val deletes = deleteList.mapNotNull { it.id }
				// This is null for an empty page or when every revision is 0 or null, so such a
				// page leaves the stored revision unchanged.
				val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }

				mutex.withLock {
					transaction(db) {
						if (deletes.isNotEmpty())
							AccountDao.deleteWhere { AccountDao.id inList deletes }

						if (newList.isNotEmpty()) {
							// On a first sync, only items newer than cloudRevision get this
							// cleanup, and a missing revision counts as newer. For example, with
							// cloudRevision 500 an item at 300 is skipped and one at 600 is
							// cleaned. Later syncs clean for every item.
							if (CloudApiStore.uniqueIndexOnNumber) {
								// Drop rows holding the same number under another id, so the unique index is not violated
								newList.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach {
									val itemId = it.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
									val number = it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")
									AccountDao.deleteWhere { (AccountDao.number eq number) and (AccountDao.id neq itemId) }
								}
							}
							// A null id, number, active flag or revision throws and rolls back the
							// page, while a missing name falls back to the id's text.
							AccountDao.batchUpsert(newList) {
								this[AccountDao.id] = it.id ?: throw IllegalArgumentException("Account cannot be saved, the id is null! $it")
								this[AccountDao.number] = it.number ?: throw IllegalArgumentException("Account cannot be saved, the number is null! $it")
								this[AccountDao.name] = it.name ?: it.id?.toString() ?: throw IllegalArgumentException("Account cannot be saved, the name is null! $it")
								this[AccountDao.active] = it.active ?: throw IllegalArgumentException("Account cannot be saved, the active flag is null! $it")
								this[AccountDao.revision] = it.revision ?: throw IllegalArgumentException("Account cannot be saved, the revision is null! $it")
								this[AccountDao.document] = it
							}
						}

						// The revision is set in the same transaction, so it only advances if the
						// page's writes commit.
						if (maxRevision != null) Revisions.updateRevision(maxRevision, tableName, db)
					}
				}
				storeConfig.progressTracker?.invoke(Account::class, page, pageResults)
			}
	}

	override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
		val mutex = CloudApiStore.getMutex(db)
		mutex.withLock {
			transaction(db) {
				SchemaUtils.create(AccountDao)
			}
		}

		// The fetch runs outside the lock, so the network call does not hold up other writers on
		// this database.
		val account = client.accounts.getAccount(id.toString())

		mutex.withLock {
			transaction(db) {
				if (!storeConfig.keepDeleted && account.active != true)
					AccountDao.deleteWhere { AccountDao.id eq id }
				else {
					// A null number, active flag or revision throws through !!. Unlike update,
					// this number cleanup runs regardless of uniqueIndexOnNumber.
					deleteOthersWithNumber(account.number!!, id)
					AccountDao.upsert(AccountDao.id) {
						it[AccountDao.id] = id
						it[AccountDao.number] = account.number!!
						it[AccountDao.name] = account.name ?: id.toString()
						it[AccountDao.active] = account.active!!
						it[AccountDao.revision] = account.revision!!
						it[AccountDao.document] = account
					}
				}
			}
		}
	}
}

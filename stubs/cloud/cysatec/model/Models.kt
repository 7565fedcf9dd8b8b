// Stand-in for the cloud client library's models, which can't be had: one document class per type
// that the store caches, with the members that the store and its queries read.
@file:UseSerializers(UUIDSerializer::class)

package cloud.cysatec.model

import cloud.cysatec.model.serializer.UUIDSerializer
import cloud.cysatec.model.wrapper.ByteArrayWrapper
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import net.combase.korona.pos.next.EnumWrapper

/**
 * A reference from one document to another. Members that JSON path queries reach end in non-null
 * types, which the path functions of the store's json package require.
 */
@Serializable
data class ModelReference(val id: UUID, val number: String)

enum class ProductType { ARTICLE, SERVICE, VOUCHER }

@Serializable
data class Account(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class AdditionalReceiptInfoType(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Assortment(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Attendance(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Cashier(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class CashierRole(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class CashierVerificationRequirement(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class CommodityGroup(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class ContraAccount(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class CostCenter(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Coupon(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Currency(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Customer(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class CustomerDisplayConfiguration(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class CustomerGroup(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class CustomerOrder(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class DataExchangeConfiguration(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
    val type: String? = null,
) : WithRevision

@Serializable
data class DeliveryNote(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class DeviceConfigurationVariable(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class DiscountConfiguration(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class DiscountLevel(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class DispatchNotification(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class EconomicZone(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class EntryGate(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Event(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class ExternalForm(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class ExternalSystemCall(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class FiscalUnit(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Image(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
    val imageData: ByteArrayWrapper = ByteArrayWrapper(ByteArray(0)),
) : WithRevision

@Serializable
data class InfoText(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Inventory(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class ItemSequence(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Language(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class LoyaltyCard(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class NumberRangeConfiguration(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class OrderPortalSupplier(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class OrganizationalUnit(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class PaymentMethod(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class PaymentMethodCategory(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Pos(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class PosButtonLayout(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class PosPageLayoutConfiguration(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class PosProfile(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Price(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
    val product: ModelReference,
    val priceGroup: ModelReference? = null,
    val organizationalUnit: ModelReference? = null,
    val productCode: String? = null,
) : WithRevision

@Serializable
data class PriceGroup(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class PriceRule(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Product(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
    val tags: List<String>? = null,
    val quantities: Map<String, Long>? = null,
    val productType: EnumWrapper<ProductType> = EnumWrapper(ProductType.ARTICLE),
) : WithRevision

@Serializable
data class ProductionType(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Promotion(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Receipt(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class ReceiptLayoutConfiguration(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Rental(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class ReportFile(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
    val fileName: String? = null,
    val typeAsString: String? = null,
) : WithRevision

@Serializable
data class RevenueAccount(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class SalesTax(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class ScoConfiguration(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Sector(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class SpecialPriceConfiguration(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class StockAdjustment(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class StockOrder(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class StockReceipt(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class StoreOrder(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Supplier(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Tag(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class TicketDefinition(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class TimeTrackingEntity(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class TimeTrackingEntry(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class User(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class UserRole(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class Voucher(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class VoucherConfiguration(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

@Serializable
data class VoucherTransaction(
    val id: UUID? = null,
    val number: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    override val revision: Long? = null,
) : WithRevision

/**
 * The highest revision of each type in the account, named like the type with a small first letter.
 */
data class AccountMaxRevisions(
    val account: Long? = null,
    val additionalReceiptInfoType: Long? = null,
    val assortment: Long? = null,
    val attendance: Long? = null,
    val cashier: Long? = null,
    val cashierRole: Long? = null,
    val cashierVerificationRequirement: Long? = null,
    val commodityGroup: Long? = null,
    val contraAccount: Long? = null,
    val costCenter: Long? = null,
    val coupon: Long? = null,
    val currency: Long? = null,
    val customer: Long? = null,
    val customerDisplayConfiguration: Long? = null,
    val customerGroup: Long? = null,
    val customerOrder: Long? = null,
    val dataExchangeConfiguration: Long? = null,
    val deliveryNote: Long? = null,
    val deviceConfigurationVariable: Long? = null,
    val discountConfiguration: Long? = null,
    val discountLevel: Long? = null,
    val dispatchNotification: Long? = null,
    val economicZone: Long? = null,
    val entryGate: Long? = null,
    val event: Long? = null,
    val externalForm: Long? = null,
    val externalSystemCall: Long? = null,
    val fiscalUnit: Long? = null,
    val image: Long? = null,
    val infoText: Long? = null,
    val inventory: Long? = null,
    val itemSequence: Long? = null,
    val language: Long? = null,
    val loyaltyCard: Long? = null,
    val numberRangeConfiguration: Long? = null,
    val orderPortalSupplier: Long? = null,
    val organizationalUnit: Long? = null,
    val paymentMethod: Long? = null,
    val paymentMethodCategory: Long? = null,
    val pos: Long? = null,
    val posButtonLayout: Long? = null,
    val posPageLayoutConfiguration: Long? = null,
    val posProfile: Long? = null,
    val price: Long? = null,
    val priceGroup: Long? = null,
    val priceRule: Long? = null,
    val product: Long? = null,
    val productionType: Long? = null,
    val promotion: Long? = null,
    val receipt: Long? = null,
    val receiptLayoutConfiguration: Long? = null,
    val rental: Long? = null,
    val reportFile: Long? = null,
    val revenueAccount: Long? = null,
    val salesTax: Long? = null,
    val scoConfiguration: Long? = null,
    val sector: Long? = null,
    val specialPriceConfiguration: Long? = null,
    val stockAdjustment: Long? = null,
    val stockOrder: Long? = null,
    val stockReceipt: Long? = null,
    val storeOrder: Long? = null,
    val supplier: Long? = null,
    val tag: Long? = null,
    val ticketDefinition: Long? = null,
    val timeTrackingEntity: Long? = null,
    val timeTrackingEntry: Long? = null,
    val user: Long? = null,
    val userRole: Long? = null,
    val voucher: Long? = null,
    val voucherConfiguration: Long? = null,
    val voucherTransaction: Long? = null,
)

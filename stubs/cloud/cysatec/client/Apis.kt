// Stand-in for the cloud client library's per-type APIs, which can't be had: each answers the list
// and single calls of its types from the client's JSON files, reached in the form its DAO uses.
package cloud.cysatec.client

import cloud.cysatec.model.Account
import cloud.cysatec.model.AdditionalReceiptInfoType
import cloud.cysatec.model.Assortment
import cloud.cysatec.model.Attendance
import cloud.cysatec.model.Cashier
import cloud.cysatec.model.CashierRole
import cloud.cysatec.model.CashierVerificationRequirement
import cloud.cysatec.model.CommodityGroup
import cloud.cysatec.model.ContraAccount
import cloud.cysatec.model.CostCenter
import cloud.cysatec.model.Coupon
import cloud.cysatec.model.Currency
import cloud.cysatec.model.Customer
import cloud.cysatec.model.CustomerDisplayConfiguration
import cloud.cysatec.model.CustomerGroup
import cloud.cysatec.model.CustomerOrder
import cloud.cysatec.model.DataExchangeConfiguration
import cloud.cysatec.model.DeliveryNote
import cloud.cysatec.model.DeviceConfigurationVariable
import cloud.cysatec.model.DiscountConfiguration
import cloud.cysatec.model.DiscountLevel
import cloud.cysatec.model.DispatchNotification
import cloud.cysatec.model.EconomicZone
import cloud.cysatec.model.EntryGate
import cloud.cysatec.model.Event
import cloud.cysatec.model.ExternalForm
import cloud.cysatec.model.ExternalSystemCall
import cloud.cysatec.model.FiscalUnit
import cloud.cysatec.model.Image
import cloud.cysatec.model.InfoText
import cloud.cysatec.model.Inventory
import cloud.cysatec.model.ItemSequence
import cloud.cysatec.model.Language
import cloud.cysatec.model.LoyaltyCard
import cloud.cysatec.model.NumberRangeConfiguration
import cloud.cysatec.model.OrderPortalSupplier
import cloud.cysatec.model.OrganizationalUnit
import cloud.cysatec.model.PaymentMethod
import cloud.cysatec.model.PaymentMethodCategory
import cloud.cysatec.model.Pos
import cloud.cysatec.model.PosButtonLayout
import cloud.cysatec.model.PosPageLayoutConfiguration
import cloud.cysatec.model.PosProfile
import cloud.cysatec.model.Price
import cloud.cysatec.model.PriceGroup
import cloud.cysatec.model.PriceRule
import cloud.cysatec.model.Product
import cloud.cysatec.model.ProductionType
import cloud.cysatec.model.Promotion
import cloud.cysatec.model.Receipt
import cloud.cysatec.model.ReceiptLayoutConfiguration
import cloud.cysatec.model.Rental
import cloud.cysatec.model.ReportFile
import cloud.cysatec.model.RevenueAccount
import cloud.cysatec.model.SalesTax
import cloud.cysatec.model.ScoConfiguration
import cloud.cysatec.model.Sector
import cloud.cysatec.model.SpecialPriceConfiguration
import cloud.cysatec.model.StockAdjustment
import cloud.cysatec.model.StockOrder
import cloud.cysatec.model.StockReceipt
import cloud.cysatec.model.StoreOrder
import cloud.cysatec.model.Supplier
import cloud.cysatec.model.Tag
import cloud.cysatec.model.TicketDefinition
import cloud.cysatec.model.TimeTrackingEntity
import cloud.cysatec.model.TimeTrackingEntry
import cloud.cysatec.model.User
import cloud.cysatec.model.UserRole
import cloud.cysatec.model.Voucher
import cloud.cysatec.model.VoucherConfiguration
import cloud.cysatec.model.VoucherTransaction

class AccountApi(client: CloudApiClient) : Documents<Account>(client, Account.serializer()) {
    fun getAccounts(query: ListQuery.() -> Unit) = list(query)
    fun getAccount(id: String) = single(id)
}
val CloudApiClient.accounts get() = AccountApi(this)

class AdditionalReceiptInfoTypeApi(client: CloudApiClient) : Documents<AdditionalReceiptInfoType>(client, AdditionalReceiptInfoType.serializer()) {
    fun getAdditionalReceiptInfoTypes(query: ListQuery.() -> Unit) = list(query)
    fun getAdditionalReceiptInfoType(id: String) = single(id)
}
fun CloudApiClient.getAdditionalReceiptInfoTypes() = AdditionalReceiptInfoTypeApi(this)

class AssortmentApi(client: CloudApiClient) : Documents<Assortment>(client, Assortment.serializer()) {
    fun getAssortments(query: ListQuery.() -> Unit) = list(query)
    fun getAssortment(id: String) = single(id)
}
val CloudApiClient.assortments get() = AssortmentApi(this)

class CashierApi(client: CloudApiClient) : Documents<Cashier>(client, Cashier.serializer()) {
    fun getCashiers(query: ListQuery.() -> Unit) = list(query)
    fun getCashier(id: String) = single(id)
}
fun CloudApiClient.getCashiers() = CashierApi(this)

class CashierRoleApi(client: CloudApiClient) : Documents<CashierRole>(client, CashierRole.serializer()) {
    fun getCashierRoles(query: ListQuery.() -> Unit) = list(query)
    fun getCashierRole(id: String) = single(id)
}
val CloudApiClient.cashierRoles get() = CashierRoleApi(this)

class CashierVerificationRequirementApi(client: CloudApiClient) : Documents<CashierVerificationRequirement>(client, CashierVerificationRequirement.serializer()) {
    fun getCashierVerificationRequirements(query: ListQuery.() -> Unit) = list(query)
    fun getCashierVerificationRequirement(id: String) = single(id)
}
val CloudApiClient.cashierVerificationRequirements get() = CashierVerificationRequirementApi(this)

class CommodityGroupApi(client: CloudApiClient) : Documents<CommodityGroup>(client, CommodityGroup.serializer()) {
    fun getCommodityGroups(query: ListQuery.() -> Unit) = list(query)
    fun getCommodityGroup(id: String) = single(id)
}
fun CloudApiClient.getCommodityGroups() = CommodityGroupApi(this)

class ContraAccountApi(client: CloudApiClient) : Documents<ContraAccount>(client, ContraAccount.serializer()) {
    fun getContraAccounts(query: ListQuery.() -> Unit) = list(query)
    fun getContraAccount(id: String) = single(id)
}
val CloudApiClient.contraAccounts get() = ContraAccountApi(this)

class CostCenterApi(client: CloudApiClient) : Documents<CostCenter>(client, CostCenter.serializer()) {
    fun getCostCenters(query: ListQuery.() -> Unit) = list(query)
    fun getCostCenter(id: String) = single(id)
}
fun CloudApiClient.getCostCenters() = CostCenterApi(this)

class CouponApi(client: CloudApiClient) : Documents<Coupon>(client, Coupon.serializer()) {
    fun getCoupons(query: ListQuery.() -> Unit) = list(query)
    fun getCoupon(id: String) = single(id)
}
fun CloudApiClient.getCoupons() = CouponApi(this)

class CurrencyApi(client: CloudApiClient) : Documents<Currency>(client, Currency.serializer()) {
    fun getCurrencies(query: ListQuery.() -> Unit) = list(query)
    fun getCurrency(id: String) = single(id)
}
fun CloudApiClient.getCurrencies() = CurrencyApi(this)

class CustomerApi(client: CloudApiClient) : Documents<Customer>(client, Customer.serializer()) {
    fun getCustomers(query: ListQuery.() -> Unit) = list(query)
    fun getCustomer(id: String) = single(id)
}
fun getCustomers(client: CloudApiClient) = CustomerApi(client)

class CustomerDisplayConfigurationApi(client: CloudApiClient) : Documents<CustomerDisplayConfiguration>(client, CustomerDisplayConfiguration.serializer()) {
    fun getCustomerDisplayConfigurations(query: ListQuery.() -> Unit) = list(query)
    fun getCustomerDisplayConfiguration(id: String) = single(id)
}
fun CloudApiClient.getCustomerDisplayConfigurations() = CustomerDisplayConfigurationApi(this)

class CustomerGroupApi(client: CloudApiClient) : Documents<CustomerGroup>(client, CustomerGroup.serializer()) {
    fun getCustomerGroups(query: ListQuery.() -> Unit) = list(query)
    fun getCustomerGroup(id: String) = single(id)
}
fun CloudApiClient.getCustomerGroups() = CustomerGroupApi(this)

class CustomerOrderApi(client: CloudApiClient) : Documents<CustomerOrder>(client, CustomerOrder.serializer()) {
    fun getCustomerOrders(query: ListQuery.() -> Unit) = list(query)
    fun getCustomerOrder(id: String) = single(id)
}
fun CloudApiClient.getCustomerOrders() = CustomerOrderApi(this)

class DataExchangeConfigurationApi(client: CloudApiClient) : Documents<DataExchangeConfiguration>(client, DataExchangeConfiguration.serializer()) {
    fun getDataExchangeConfigurations(query: ListQuery.() -> Unit) = list(query)
    fun getDataExchangeConfiguration(id: String) = single(id)
}
val CloudApiClient.dataExchangeConfigurations get() = DataExchangeConfigurationApi(this)

class DeliveryNoteApi(client: CloudApiClient) : Documents<DeliveryNote>(client, DeliveryNote.serializer()) {
    fun getDeliveryNotes(query: ListQuery.() -> Unit) = list(query)
    fun getDeliveryNote(id: String) = single(id)
}
val CloudApiClient.deliveryNotes get() = DeliveryNoteApi(this)

class DeviceConfigurationVariableApi(client: CloudApiClient) : Documents<DeviceConfigurationVariable>(client, DeviceConfigurationVariable.serializer()) {
    fun getDeviceConfigurationVariables(query: ListQuery.() -> Unit) = list(query)
    fun getDeviceConfigurationVariable(id: String) = single(id)
}
fun CloudApiClient.getDeviceConfigurationVariables() = DeviceConfigurationVariableApi(this)

class DispatchNotificationApi(client: CloudApiClient) : Documents<DispatchNotification>(client, DispatchNotification.serializer()) {
    fun getDispatchNotifications(query: ListQuery.() -> Unit) = list(query)
    fun getDispatchNotification(id: String) = single(id)
}
fun CloudApiClient.getDispatchNotifications() = DispatchNotificationApi(this)

class EconomicZoneApi(client: CloudApiClient) : Documents<EconomicZone>(client, EconomicZone.serializer()) {
    fun getEconomicZones(query: ListQuery.() -> Unit) = list(query)
    fun getEconomicZone(id: String) = single(id)
}
fun CloudApiClient.getEconomicZones() = EconomicZoneApi(this)

class ExternalFormApi(client: CloudApiClient) : Documents<ExternalForm>(client, ExternalForm.serializer()) {
    fun getExternalForms(query: ListQuery.() -> Unit) = list(query)
    fun getExternalForm(id: String) = single(id)
}
fun getExternalForm(client: CloudApiClient) = ExternalFormApi(client)

class ExternalSystemCallApi(client: CloudApiClient) : Documents<ExternalSystemCall>(client, ExternalSystemCall.serializer()) {
    fun getExternalSystemCalls(query: ListQuery.() -> Unit) = list(query)
    fun getExternalSystemCall(id: String) = single(id)
}
fun CloudApiClient.getExternalSystemCalls() = ExternalSystemCallApi(this)

class FiscalUnitApi(client: CloudApiClient) : Documents<FiscalUnit>(client, FiscalUnit.serializer()) {
    fun getFiscalUnits(query: ListQuery.() -> Unit) = list(query)
    fun getFiscalUnit(id: String) = single(id)
}
val CloudApiClient.fiscalUnits get() = FiscalUnitApi(this)

class ImageApi(client: CloudApiClient) : Documents<Image>(client, Image.serializer(), "imageData") {
    fun getImages(query: ListQuery.() -> Unit) = list(query)
    fun getImage(id: String) = single(id)
}
fun CloudApiClient.getImages() = ImageApi(this)

class InfoTextApi(client: CloudApiClient) : Documents<InfoText>(client, InfoText.serializer()) {
    fun getInfoTexts(query: ListQuery.() -> Unit) = list(query)
    fun getInfoText(id: String) = single(id)
}
fun CloudApiClient.getInfoTexts() = InfoTextApi(this)

class InventoryApi(client: CloudApiClient) : Documents<Inventory>(client, Inventory.serializer()) {
    fun getInventories(query: ListQuery.() -> Unit) = list(query)
    fun getInventory(id: String) = single(id)
}
val CloudApiClient.inventories get() = InventoryApi(this)

class ItemSequenceApi(client: CloudApiClient) : Documents<ItemSequence>(client, ItemSequence.serializer()) {
    fun getItemSequences(query: ListQuery.() -> Unit) = list(query)
    fun getItemSequence(id: String) = single(id)
}
fun CloudApiClient.getItemSequences() = ItemSequenceApi(this)

class LanguageApi(client: CloudApiClient) : Documents<Language>(client, Language.serializer()) {
    fun getLanguages(query: ListQuery.() -> Unit) = list(query)
    fun getLanguage(id: String) = single(id)
}
fun CloudApiClient.getLanguages() = LanguageApi(this)

class LoyaltyCardApi(client: CloudApiClient) : Documents<LoyaltyCard>(client, LoyaltyCard.serializer()) {
    fun getLoyaltyCards(query: ListQuery.() -> Unit) = list(query)
    fun getLoyaltyCard(id: String) = single(id)
}
fun CloudApiClient.getLoyaltyCards() = LoyaltyCardApi(this)

class NumberRangeConfigurationApi(client: CloudApiClient) : Documents<NumberRangeConfiguration>(client, NumberRangeConfiguration.serializer()) {
    fun getNumberRangeConfigurations(query: ListQuery.() -> Unit) = list(query)
    fun getNumberRangeConfiguration(id: String) = single(id)
}
val CloudApiClient.numberRangeConfigurations get() = NumberRangeConfigurationApi(this)

class OrderPortalSupplierApi(client: CloudApiClient) : Documents<OrderPortalSupplier>(client, OrderPortalSupplier.serializer()) {
    fun getOrderPortalSuppliers(query: ListQuery.() -> Unit) = list(query)
    fun getOrderPortalSupplier(id: String) = single(id)
}
fun CloudApiClient.getOrderPortalSuppliers() = OrderPortalSupplierApi(this)

class OrganizationalUnitApi(client: CloudApiClient) : Documents<OrganizationalUnit>(client, OrganizationalUnit.serializer()) {
    fun getOrganizationalUnits(query: ListQuery.() -> Unit) = list(query)
    fun getOrganizationalUnit(id: String) = single(id)
}
fun getOrganizationalUnits(client: CloudApiClient) = OrganizationalUnitApi(client)

class PaymentMethodCategoryApi(client: CloudApiClient) : Documents<PaymentMethodCategory>(client, PaymentMethodCategory.serializer()) {
    fun getPaymentMethodCategories(query: ListQuery.() -> Unit) = list(query)
    fun getPaymentMethodCategory(id: String) = single(id)
}
val CloudApiClient.paymentMethodCategories get() = PaymentMethodCategoryApi(this)

class PaymentMethodApi(client: CloudApiClient) : Documents<PaymentMethod>(client, PaymentMethod.serializer()) {
    fun getPaymentMethods(query: ListQuery.() -> Unit) = list(query)
    fun getPaymentMethod(id: String) = single(id)
}
fun CloudApiClient.getPaymentMethods() = PaymentMethodApi(this)

class PosButtonLayoutApi(client: CloudApiClient) : Documents<PosButtonLayout>(client, PosButtonLayout.serializer()) {
    fun getPosButtonLayouts(query: ListQuery.() -> Unit) = list(query)
    fun getPosButtonLayout(id: String) = single(id)
}
val CloudApiClient.posButtonLayouts get() = PosButtonLayoutApi(this)

class PosApi(client: CloudApiClient) : Documents<Pos>(client, Pos.serializer()) {
    fun getPointsOfSale(query: ListQuery.() -> Unit) = list(query)
    fun getPointOfSale(id: String) = single(id)
}
val CloudApiClient.pointsOfSale get() = PosApi(this)

class PosPageLayoutConfigurationApi(client: CloudApiClient) : Documents<PosPageLayoutConfiguration>(client, PosPageLayoutConfiguration.serializer()) {
    fun getPosPageLayoutConfigurations(query: ListQuery.() -> Unit) = list(query)
    fun getPosPageLayoutConfiguration(id: String) = single(id)
}
val CloudApiClient.posPageLayoutConfigurations get() = PosPageLayoutConfigurationApi(this)

class PosProfileApi(client: CloudApiClient) : Documents<PosProfile>(client, PosProfile.serializer()) {
    fun getPosProfiles(query: ListQuery.() -> Unit) = list(query)
    fun getPosProfile(id: String) = single(id)
}
val CloudApiClient.posProfiles get() = PosProfileApi(this)

class PriceApi(client: CloudApiClient) : Documents<Price>(client, Price.serializer()) {
    fun getPrices(query: ListQuery.() -> Unit) = list(query)
    fun getPrice(id: String) = single(id)
}
fun CloudApiClient.getPrices() = PriceApi(this)

class PriceGroupApi(client: CloudApiClient) : Documents<PriceGroup>(client, PriceGroup.serializer()) {
    fun getPriceGroups(query: ListQuery.() -> Unit) = list(query)
    fun getPriceGroup(id: String) = single(id)
}
fun CloudApiClient.getPriceGroups() = PriceGroupApi(this)

class PriceRuleApi(client: CloudApiClient) : Documents<PriceRule>(client, PriceRule.serializer()) {
    fun getPriceRules(query: ListQuery.() -> Unit) = list(query)
    fun getPriceRule(id: String) = single(id)
}
val CloudApiClient.priceRules get() = PriceRuleApi(this)

class ProductApi(client: CloudApiClient) : Documents<Product>(client, Product.serializer()) {
    fun getProducts(query: ListQuery.() -> Unit) = list(query)
    fun getProduct(id: String) = single(id)
}
fun CloudApiClient.getProducts() = ProductApi(this)

class ProductionTypeApi(client: CloudApiClient) : Documents<ProductionType>(client, ProductionType.serializer()) {
    fun getProductionTypes(query: ListQuery.() -> Unit) = list(query)
    fun getProductionType(id: String) = single(id)
}
val CloudApiClient.productionTypes get() = ProductionTypeApi(this)

class PromotionApi(client: CloudApiClient) : Documents<Promotion>(client, Promotion.serializer()) {
    fun getPromotions(query: ListQuery.() -> Unit) = list(query)
    fun getPromotion(id: String) = single(id)
}
val CloudApiClient.promotions get() = PromotionApi(this)

class ReceiptApi(client: CloudApiClient) : Documents<Receipt>(client, Receipt.serializer()) {
    fun getReceipts(query: ListQuery.() -> Unit) = list(query)
    fun getReceipt(id: String) = single(id)
}
fun CloudApiClient.getReceipts() = ReceiptApi(this)

class ReceiptLayoutConfigurationApi(client: CloudApiClient) : Documents<ReceiptLayoutConfiguration>(client, ReceiptLayoutConfiguration.serializer()) {
    fun getReceiptLayoutConfigurations(query: ListQuery.() -> Unit) = list(query)
    fun getReceiptLayoutConfiguration(id: String) = single(id)
}
val CloudApiClient.receiptLayoutConfigurations get() = ReceiptLayoutConfigurationApi(this)

class RentalApi(client: CloudApiClient) : Documents<Rental>(client, Rental.serializer()) {
    fun getRentals(query: ListQuery.() -> Unit) = list(query)
    fun getRental(id: String) = single(id)
}
fun CloudApiClient.getRentals() = RentalApi(this)

class ReportFileApi(client: CloudApiClient) : Documents<ReportFile>(client, ReportFile.serializer()) {
    fun getReportFiles(query: ListQuery.() -> Unit) = list(query)
    fun getReportFile(id: String) = single(id)
}
fun CloudApiClient.getReportFiles() = ReportFileApi(this)

class RevenueAccountApi(client: CloudApiClient) : Documents<RevenueAccount>(client, RevenueAccount.serializer()) {
    fun getRevenueAccounts(query: ListQuery.() -> Unit) = list(query)
    fun getRevenueAccount(id: String) = single(id)
}
fun CloudApiClient.getRevenueAccounts() = RevenueAccountApi(this)

class SalesTaxApi(client: CloudApiClient) : Documents<SalesTax>(client, SalesTax.serializer()) {
    fun getSalesTaxes(query: ListQuery.() -> Unit) = list(query)
    fun getSalesTax(id: String) = single(id)
}
val CloudApiClient.salesTaxes get() = SalesTaxApi(this)

class ScoConfigurationApi(client: CloudApiClient) : Documents<ScoConfiguration>(client, ScoConfiguration.serializer()) {
    fun getScoConfigurations(query: ListQuery.() -> Unit) = list(query)
    fun getScoConfiguration(id: String) = single(id)
}
fun CloudApiClient.getScoConfigurations() = ScoConfigurationApi(this)

class SectorApi(client: CloudApiClient) : Documents<Sector>(client, Sector.serializer()) {
    fun getSectors(query: ListQuery.() -> Unit) = list(query)
    fun getSector(id: String) = single(id)
}
val CloudApiClient.sectors get() = SectorApi(this)

class SpecialPriceConfigurationApi(client: CloudApiClient) : Documents<SpecialPriceConfiguration>(client, SpecialPriceConfiguration.serializer()) {
    fun getSpecialPriceConfigurations(query: ListQuery.() -> Unit) = list(query)
    fun getSpecialPriceConfiguration(id: String) = single(id)
}
fun getSpecialPriceConfigurations(client: CloudApiClient) = SpecialPriceConfigurationApi(client)

class StockAdjustmentApi(client: CloudApiClient) : Documents<StockAdjustment>(client, StockAdjustment.serializer()) {
    fun getStockAdjustments(query: ListQuery.() -> Unit) = list(query)
    fun getStockAdjustment(id: String) = single(id)
}
val CloudApiClient.stockAdjustments get() = StockAdjustmentApi(this)

class StockOrderApi(client: CloudApiClient) : Documents<StockOrder>(client, StockOrder.serializer()) {
    fun getStockOrders(query: ListQuery.() -> Unit) = list(query)
    fun getStockOrder(id: String) = single(id)
}
fun CloudApiClient.getStockOrders() = StockOrderApi(this)

class StockReceiptApi(client: CloudApiClient) : Documents<StockReceipt>(client, StockReceipt.serializer()) {
    fun getStockReceipts(query: ListQuery.() -> Unit) = list(query)
    fun getStockReceipt(id: String) = single(id)
}
fun CloudApiClient.getStockReceipts() = StockReceiptApi(this)

class StoreOrderApi(client: CloudApiClient) : Documents<StoreOrder>(client, StoreOrder.serializer()) {
    fun getStoreOrders(query: ListQuery.() -> Unit) = list(query)
    fun getStoreOrder(id: String) = single(id)
}
fun CloudApiClient.getStoreOrders() = StoreOrderApi(this)

class SupplierApi(client: CloudApiClient) : Documents<Supplier>(client, Supplier.serializer()) {
    fun getSuppliers(query: ListQuery.() -> Unit) = list(query)
    fun getSupplier(id: String) = single(id)
}
val CloudApiClient.suppliers get() = SupplierApi(this)

class TagApi(client: CloudApiClient) : Documents<Tag>(client, Tag.serializer()) {
    fun getTags(query: ListQuery.() -> Unit) = list(query)
    fun getTag(id: String) = single(id)
}
fun CloudApiClient.getTags() = TagApi(this)

class UserApi(client: CloudApiClient) : Documents<User>(client, User.serializer()) {
    fun getUsers(query: ListQuery.() -> Unit) = list(query)
    fun getUser(id: String) = single(id)
}
fun getUsers(client: CloudApiClient) = UserApi(client)

class UserRoleApi(client: CloudApiClient) : Documents<UserRole>(client, UserRole.serializer()) {
    fun getUserRoles(query: ListQuery.() -> Unit) = list(query)
    fun getUserRole(id: String) = single(id)
}
val CloudApiClient.userRoles get() = UserRoleApi(this)

class VoucherConfigurationApi(client: CloudApiClient) : Documents<VoucherConfiguration>(client, VoucherConfiguration.serializer()) {
    fun getVoucherConfigurations(query: ListQuery.() -> Unit) = list(query)
    fun getVoucherConfiguration(id: String) = single(id)
}
fun CloudApiClient.getVoucherConfigurations() = VoucherConfigurationApi(this)

class VoucherApi(client: CloudApiClient) : Documents<Voucher>(client, Voucher.serializer()) {
    fun getVouchers(query: ListQuery.() -> Unit) = list(query)
    fun getVoucher(id: String) = single(id)
}
fun CloudApiClient.getVouchers() = VoucherApi(this)

class VoucherTransactionApi(client: CloudApiClient) : Documents<VoucherTransaction>(client, VoucherTransaction.serializer()) {
    fun getVoucherTransactions(query: ListQuery.() -> Unit) = list(query)
    fun getVoucherTransaction(id: String) = single(id)
}
fun CloudApiClient.getVoucherTransactions() = VoucherTransactionApi(this)

class TicketingApi(client: CloudApiClient) {
    private val events = Documents(client, Event.serializer())
    private val entryGates = Documents(client, EntryGate.serializer())
    private val attendances = Documents(client, Attendance.serializer())
    private val ticketDefinitions = Documents(client, TicketDefinition.serializer())
    fun getEvents(query: ListQuery.() -> Unit) = events.list(query)
    fun getEvent(id: String) = events.single(id)
    fun getEntryGates(query: ListQuery.() -> Unit) = entryGates.list(query)
    fun getEntryGate(id: String) = entryGates.single(id)
    fun getAttendances(query: ListQuery.() -> Unit) = attendances.list(query)
    fun getAttendance(id: String) = attendances.single(id)
    fun getTicketDefinitions(query: ListQuery.() -> Unit) = ticketDefinitions.list(query)
    fun getTicketDefinition(id: String) = ticketDefinitions.single(id)
}
fun CloudApiClient.getTicketing() = TicketingApi(this)

class TimeTrackingApi(client: CloudApiClient) {
    private val timeTrackingEntitys = Documents(client, TimeTrackingEntity.serializer())
    private val timeTrackingEntrys = Documents(client, TimeTrackingEntry.serializer())
    fun getTimeTrackingEntities(query: ListQuery.() -> Unit) = timeTrackingEntitys.list(query)
    fun getTimeTrackingEntity(id: String) = timeTrackingEntitys.single(id)
    fun getTimeTrackingEntries(query: ListQuery.() -> Unit) = timeTrackingEntrys.list(query)
    fun getTimeTrackingEntry(id: String) = timeTrackingEntrys.single(id)
}
fun CloudApiClient.getTimeTracking() = TimeTrackingApi(this)

class DiscountConfigurationsApi(client: CloudApiClient) {
    private val discountConfigurations = Documents(client, DiscountConfiguration.serializer())
    private val discountLevels = Documents(client, DiscountLevel.serializer())
    fun getDiscountConfigurations(query: ListQuery.() -> Unit) = discountConfigurations.list(query)
    fun getDiscountConfiguration(id: String) = discountConfigurations.single(id)
    fun getDiscountLevels(query: ListQuery.() -> Unit) = discountLevels.list(query)
    fun getDiscountLevel(id: String) = discountLevels.single(id)
}
fun CloudApiClient.getDiscountConfigurations() = DiscountConfigurationsApi(this)

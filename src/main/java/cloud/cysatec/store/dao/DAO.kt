/*
 * Pairs each model class that derives from WithRevision with the document DAO that handles it, one
 * enum constant per pair. Code holding a constant, its name or a class token can reach the
 * matching DAO without a separate registry. The class is kept internal to this module, while the
 * DAO is public. Both properties use out-projected types. Anything a DAO yields through this enum
 * is typed only as WithRevision, and a DocumentDao method that takes the element type as a
 * parameter accepts only Nothing until the caller casts to the concrete DAO type.
 */
package cloud.cysatec.store.dao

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
import cloud.cysatec.model.WithRevision

import kotlin.reflect.KClass

/**
 * Maps each model type to the document DAO that stores it.
 */
enum class DAO(
    internal val clazz: KClass<out WithRevision>,
    val dao: DocumentDao<out WithRevision>
) {
    /**
     * The compiler does not check that the class and the DAO in an entry belong together, because
     * each is typed on its own as some subtype of WithRevision. When adding or editing an entry,
     * pair the model class with its own DAO, as Account goes with AccountDao. No two entries here
     * name the same model class, so a search over values() by clazz finds at most one constant.
     */
    ACCOUNT(Account::class, AccountDao),
    ADDITIONAL_RECEIPT_INFO_TYPE(AdditionalReceiptInfoType::class, AdditionalReceiptInfoTypeDao),
    ASSORTMENT(Assortment::class, AssortmentDao),
    ATTENDANCE(Attendance::class, AttendanceDao),
    /**
     * ENTRY_GATE, EVENT and TICKET_DEFINITION sit after ATTENDANCE rather than in alphabetical
     * position. Enum ordinals and the order of values() follow declaration order. Moving or
     * inserting a constant therefore changes the ordinal of every constant after it, which matters
     * to any code that stores or compares ordinals or relies on iteration order.
     */
    ENTRY_GATE(EntryGate::class, EntryGateDao),
    EVENT(Event::class, EventDao),
    TICKET_DEFINITION(TicketDefinition::class, TicketDefinitionDao),
    CASHIER_ROLE(CashierRole::class, CashierRoleDao),
    CASHIER(Cashier::class, CashierDao),
    /**
     * Constant names double as lookup keys: valueOf("CASHIER_VERIFICATION_REQUIREMENT") returns
     * this entry. An unknown or differently cased name throws IllegalArgumentException, so
     * renaming a constant breaks any stored or external string that refers to the old name.
     */
    CASHIER_VERIFICATION_REQUIREMENT(
        CashierVerificationRequirement::class,
        CashierVerificationRequirementDao
    ),
    COMMODITY_GROUP(CommodityGroup::class, CommodityGroupDao),
    CONTRA_ACCOUNT(ContraAccount::class, ContraAccountDao),
    COST_CENTER(CostCenter::class, CostCenterDao),
    COUPON(Coupon::class, CouponDao),
    CURRENCY(Currency::class, CurrencyDao),
    CUSTOMER_DISPLAY_CONFIGURATION(
        CustomerDisplayConfiguration::class,
        CustomerDisplayConfigurationDao
    ),
    CUSTOMER_GROUP(CustomerGroup::class, CustomerGroupDao),
    CUSTOMER_ORDER(CustomerOrder::class, CustomerOrderDao),
    CUSTOMER(Customer::class, CustomerDao),
    DATA_EXCHANGE_CONFIGURATION(
        DataExchangeConfiguration::class,
        DataExchangeConfigurationDao
    ),
    DELIVERY_NOTE(DeliveryNote::class, DeliveryNoteDao),
    DEVICE_CONFIGURATION_VARIABLE(
        DeviceConfigurationVariable::class,
        DeviceConfigurationVariableDao
    ),
    DISCOUNT_CONFIGURATION(
        DiscountConfiguration::class,
        DiscountConfigurationDao
    ),
    DISCOUNT_LEVEL(DiscountLevel::class, DiscountLevelDao),
    DISPATCH_NOTIFICATION(DispatchNotification::class, DispatchNotificationDao),
    ECONOMIC_ZONE(EconomicZone::class, EconomicZoneDao),
    EXTERNAL_FORM(ExternalForm::class, ExternalFormDao),
    EXTERNAL_SYSTEM_CALL(ExternalSystemCall::class, ExternalSystemCallDao),
    FISCAL_UNIT(FiscalUnit::class, FiscalUnitDao),
    IMAGE(Image::class, ImageDao),
    INFO_TEXT(InfoText::class, InfoTextDao),
    INVENTORY(Inventory::class, InventoryDao),
    ITEM_SEQUENCE(ItemSequence::class, ItemSequenceDao),
    LANGUAGE(Language::class, LanguageDao),
    LOYALTY_CARD(LoyaltyCard::class, LoyaltyCardDao),
    NUMBER_RANGE_CONFIGURATION(
        NumberRangeConfiguration::class,
        NumberRangeConfigurationDao
    ),
    ORDER_PORTAL_SUPPLIER(
        OrderPortalSupplier::class,
        OrderPortalSupplierDao
    ),
    ORGANIZATIONAL_UNIT(OrganizationalUnit::class, OrganizationalUnitDao),
    PAYMENT_METHOD_CATEGORY(
        PaymentMethodCategory::class,
        PaymentMethodCategoryDao
    ),
    PAYMENT_METHOD(PaymentMethod::class, PaymentMethodDao),
    POS_BUTTON_LAYOUT(PosButtonLayout::class, PosButtonLayoutDao),
    POS_PAGE_LAYOUT_CONFIGURATION(
        PosPageLayoutConfiguration::class,
        PosPageLayoutConfigurationDao
    ),
    POS_PROFILE(PosProfile::class, PosProfileDao),
    /**
     * POS and POS_PROFILE are distinct entries with distinct model classes and DAOs. Matching on a
     * name prefix would hit both, so compare whole constant names or the clazz value.
     */
    POS(Pos::class, PosDao),
    PRICE_GROUP(PriceGroup::class, PriceGroupDao),
    PRICE_RULE(PriceRule::class, PriceRuleDao),
    PRICE(Price::class, PriceDao),
    PRODUCT(Product::class, ProductDao),
    PRODUCTION_TYPE(ProductionType::class, ProductionTypeDao),
    PROMOTION(Promotion::class, PromotionDao),
    RECEIPT_LAYOUT_CONFIGURATION(
        ReceiptLayoutConfiguration::class,
        ReceiptLayoutConfigurationDao
    ),
    /**
     * RECEIPT and RECEIPT_LAYOUT_CONFIGURATION likewise share a name prefix but map to unrelated
     * model classes and DAOs.
     */
    RECEIPT(Receipt::class, ReceiptDao),
    RENTAL(Rental::class, RentalDao),
    REPORT_FILE(ReportFile::class, ReportFileDao),
    REVENUE_ACCOUNT(RevenueAccount::class, RevenueAccountDao),
    SALES_TAX(SalesTax::class, SalesTaxDao),
    SCO_CONFIGURATION(ScoConfiguration::class, ScoConfigurationDao),
    SECTOR(Sector::class, SectorDao),
    SPECIAL_PRICE_CONFIGURATION(
        SpecialPriceConfiguration::class,
        SpecialPriceConfigurationDao
    ),
    STOCK_ADJUSTMENT(StockAdjustment::class, StockAdjustmentDao),
    STOCK_ORDER(StockOrder::class, StockOrderDao),
    STOCK_RECEIPT(StockReceipt::class, StockReceiptDao),
    STORE_ORDER(StoreOrder::class, StoreOrderDao),
    SUPPLIER(Supplier::class, SupplierDao),
    TAG(Tag::class, TagDao),
    TIME_TRACKING_ENTITY(TimeTrackingEntity::class, TimeTrackingEntityDao),
    TIME_TRACKING_ENTRY(TimeTrackingEntry::class, TimeTrackingEntryDao),
    USER_ROLE(UserRole::class, UserRoleDao),
    /**
     * Each DAO is named without a constructor call, so it is an object declaration or a companion
     * object. This constant therefore holds the same instance that any other code naming the DAO
     * directly receives, and any state inside that DAO is shared.
     */
    USER(User::class, UserDao),
    VOUCHER_CONFIGURATION(
        VoucherConfiguration::class,
        VoucherConfigurationDao
    ),
    VOUCHER(Voucher::class, VoucherDao),
    /**
     * This final constant has no trailing semicolon because the enum body declares no members
     * after its constants. Adding a property or function to the enum body would require a
     * semicolon after this entry.
     */
    VOUCHER_TRANSACTION(VoucherTransaction::class, VoucherTransactionDao)
}

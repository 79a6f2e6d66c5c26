/*
 * Keeps a store's local records in one SQLite database: staff accounts, categories, products,
 * sales with their line items, credit-sale debts with installments, attendance and a single
 * settings row. It also provides the reads and writes the app calls. One shared helper comes from
 * getInstance, and the first database access creates the schema and seed rows or upgrades an older
 * file. A sale goes through saveTransaction into header, detail, stock and, for credit, receivable
 * rows, which payReceivableInstallment or markReceivableAsPaid later settle. Reports group those
 * rows by calendar day, relying on timestamps written as 'yyyy-MM-dd HH:mm:ss'.
 */
package com.example.barokahstore.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * As an SQLiteOpenHelper, onConfigure runs first, then onCreate or onUpgrade, on the first
 * readableDatabase or writableDatabase access. Every method below works through that one helper's
 * connection.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "barokah_store.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files. onUpgrade
         * keeps data only when the old file is at version 3 and rebuilds from scratch for any
         * other old version.
         */
        private const val DATABASE_VERSION = 4
        /**
         * Iteration count fed to PBKDF2 in hashPassword. It is not written into the stored string,
         * so changing it makes every existing hash stop matching in login.
         */
        private const val PASSWORD_ITERATIONS = 120_000

        /**
         * Volatile so a helper created by one thread is fully visible to other threads that read
         * instance outside the lock in getInstance.
         */
        @Volatile
        private var instance: DatabaseHelper? = null

        /**
         * Double-checked locking: the unlocked read is the fast path, and the second null check
         * inside synchronized stops two threads that both saw null from building two helpers.
         * Passing applicationContext keeps the singleton from holding on to whatever shorter-lived
         * context the caller handed in.
         */
        fun getInstance(context: Context): DatabaseHelper {
            return instance ?: synchronized(this) {
                instance ?: DatabaseHelper(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet, inside a
     * transaction it opens. A failure in any statement therefore leaves no half-built tables or
     * seed rows.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Table 1: Users (Admin & Clerks)
        db.execSQL("""
            CREATE TABLE users (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                username TEXT NOT NULL UNIQUE,
                password TEXT NOT NULL,
                name TEXT NOT NULL,
                role TEXT NOT NULL DEFAULT 'kasir'
            )
        """)

        // Table 2: Categories
        db.execSQL("""
            CREATE TABLE categories (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL UNIQUE
            )
        """)

        // Table 3: Products
        db.execSQL("""
            CREATE TABLE products (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                barcode TEXT NOT NULL UNIQUE,
                name TEXT NOT NULL,
                buy_price REAL NOT NULL DEFAULT 0.0,
                sell_price REAL NOT NULL DEFAULT 0.0,
                stock INTEGER NOT NULL DEFAULT 0,
                unit TEXT NOT NULL DEFAULT 'Pcs',
                category_id INTEGER,
                FOREIGN KEY (category_id) REFERENCES categories(id) ON DELETE SET NULL
            )
        """)

        // Table 4: Transactions (payment_type 'cash' or 'piutang', status 'paid' or 'unpaid')
        db.execSQL("""
            CREATE TABLE transactions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                invoice_no TEXT NOT NULL UNIQUE,
                user_id INTEGER NOT NULL,
                total_amount REAL NOT NULL DEFAULT 0.0,
                discount REAL NOT NULL DEFAULT 0.0,
                grand_total REAL NOT NULL DEFAULT 0.0,
                pay REAL NOT NULL DEFAULT 0.0,
                change_amount REAL NOT NULL DEFAULT 0.0,
                payment_type TEXT NOT NULL DEFAULT 'cash',
                customer_name TEXT,
                due_date TEXT,
                status TEXT NOT NULL DEFAULT 'paid',
                created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE RESTRICT
            )
        """)

        // Table 5: Transaction Details (product name, price and buy price are snapshots at purchase)
        db.execSQL("""
            CREATE TABLE transaction_details (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                transaction_id INTEGER NOT NULL,
                product_id INTEGER,
                product_name TEXT NOT NULL DEFAULT '',
                price REAL NOT NULL,
                qty INTEGER NOT NULL,
                subtotal REAL NOT NULL,
                buy_price REAL NOT NULL DEFAULT 0.0,
                FOREIGN KEY (transaction_id) REFERENCES transactions(id) ON DELETE CASCADE,
                FOREIGN KEY (product_id) REFERENCES products(id) ON DELETE SET NULL
            )
        """)

        // Table 6: Receivables (Piutang), status 'unpaid', 'partial' or 'paid'
        db.execSQL("""
            CREATE TABLE receivables (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                transaction_id INTEGER,
                customer_name TEXT NOT NULL,
                total_amount REAL NOT NULL,
                paid_amount REAL NOT NULL DEFAULT 0.0,
                due_date TEXT,
                notes TEXT,
                status TEXT NOT NULL DEFAULT 'unpaid',
                paid_by TEXT,
                created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                FOREIGN KEY (transaction_id) REFERENCES transactions(id) ON DELETE CASCADE
            )
        """)

        // Table 6b: Receivable Payments (Installments logs)
        db.execSQL("""
            CREATE TABLE receivable_payments (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                receivable_id INTEGER NOT NULL,
                pay_amount REAL NOT NULL,
                payment_date TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                note TEXT,
                FOREIGN KEY (receivable_id) REFERENCES receivables(id) ON DELETE CASCADE
            )
        """)

        // Table 7: Attendance
        db.execSQL("""
            CREATE TABLE attendance (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                user_id INTEGER NOT NULL,
                check_in TEXT NOT NULL,
                check_out TEXT,
                date TEXT NOT NULL,
                status TEXT NOT NULL DEFAULT 'present',
                notes TEXT,
                FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE
            )
        """)

        // Table 8: Settings
        db.execSQL("""
            CREATE TABLE settings (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                store_name TEXT NOT NULL DEFAULT 'Toko Barokah',
                store_address TEXT NOT NULL,
                store_phone TEXT NOT NULL DEFAULT '',
                receipt_header TEXT,
                receipt_footer TEXT,
                low_stock_threshold INTEGER NOT NULL DEFAULT 10
            )
        """)

        // Create indexes
        db.execSQL("CREATE INDEX idx_attendance_date ON attendance(date)")
        // Lets the ORDER BY t.created_at used by getAllTransactions read rows in index order
        // instead of sorting them.
        db.execSQL("CREATE INDEX idx_transactions_created_at ON transactions(created_at)")
        db.execSQL("CREATE INDEX idx_receivables_due_date ON receivables(due_date)")
        db.execSQL("CREATE INDEX idx_receivables_status ON receivables(status)")
        // Matches getAllReceivables, which filters on status and then orders by due_date. The
        // single-column indexes above cover queries on only one of the two.
        db.execSQL("CREATE INDEX idx_receivables_status_due_date ON receivables(status, due_date)")

        // Seed Initial Data
        seedData(db)
    }

    /**
     * Runs inside the upgrade transaction whenever the stored version is below DATABASE_VERSION,
     * and takes one of two paths depending on oldVersion.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // From version 3 the data stays: past sales get today's buy prices, passwords get hashed
        if (oldVersion == 3) {
            // Adds the per-line cost snapshot that getSalesReport multiplies by qty. The default
            // 0.0 satisfies NOT NULL for the rows that already exist.
            db.execSQL("ALTER TABLE transaction_details ADD COLUMN buy_price REAL NOT NULL DEFAULT 0.0")
            // Backfills each existing detail line with the product's current buy_price. Lines
            // whose product row is gone have a NULL product_id, so the subquery finds nothing and
            // COALESCE stores 0.0.
            db.execSQL("UPDATE transaction_details SET buy_price = COALESCE((SELECT buy_price FROM products WHERE products.id = transaction_details.product_id), 0.0)")
            // Each row's password column is passed through hashPassword as it is, so users keep
            // logging in with the same text only if the version-3 column held the plain password.
            val cursor = db.rawQuery("SELECT id, password FROM users", null)
            while (cursor.moveToNext()) {
                db.execSQL("UPDATE users SET password = ? WHERE id = ?", arrayOf<Any>(hashPassword(cursor.getString(1)), cursor.getInt(0)))
            }
            cursor.close()
            // Returning here is what keeps the version-3 data; without it, execution would fall
            // through into the drop-and-rebuild below.
            return
        }
        // Older versions: destructive upgrade, drop everything and rebuild
        db.execSQL("DROP TABLE IF EXISTS settings")
        db.execSQL("DROP TABLE IF EXISTS attendance")
        db.execSQL("DROP TABLE IF EXISTS receivable_payments")
        db.execSQL("DROP TABLE IF EXISTS receivables")
        db.execSQL("DROP TABLE IF EXISTS transaction_details")
        db.execSQL("DROP TABLE IF EXISTS transactions")
        db.execSQL("DROP TABLE IF EXISTS products")
        db.execSQL("DROP TABLE IF EXISTS categories")
        db.execSQL("DROP TABLE IF EXISTS users")
        onCreate(db)
    }

    /**
     * SQLite leaves foreign keys off for each new connection. Enabling them here is what makes the
     * CASCADE, SET NULL and RESTRICT clauses in onCreate take effect, and deleteTransaction and
     * deleteProduct depend on that.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
    }

    // Stored as "salt:hash", both Base64: PBKDF2 over the password with a random salt.
    private fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
        // The default salt is 16 fresh random bytes per call, so insertUser stores a different
        // string each time, even for the same password. Only login passes a salt in, the one
        // recovered from the stored value. The key length of 160 bits gives a 20-byte hash.
        val spec = PBEKeySpec(password.toCharArray(), salt, PASSWORD_ITERATIONS, 160)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        // Base64 turns the 16-byte salt into 24 characters and the 20-byte hash into 28, so the
        // stored value is 53 characters. The standard Base64 alphabet has no ':', so
        // substringBefore(':') in login gets the salt back exactly.
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    /**
     * Uses fixed ids so other code can rely on them: users 1 and 2, settings row 1 (which
     * getSettings and updateSettings address directly) and categories 1 to 4, which the product
     * rows below reference.
     */
    private fun seedData(db: SQLiteDatabase) {
        // Seeding Admin User
        db.execSQL("INSERT INTO users (id, username, password, name, role) VALUES (1, 'admin', ?, 'Administrator', 'admin')", arrayOf(hashPassword("admin")))
        // Seeding Clerk User
        db.execSQL("INSERT INTO users (id, username, password, name, role) VALUES (2, 'kasir', ?, 'Kasir Toko', 'kasir')", arrayOf(hashPassword("kasir")))

        // Seeding Settings
        db.execSQL("""
            INSERT INTO settings (id, store_name, store_address, store_phone, receipt_header, receipt_footer, low_stock_threshold)
            VALUES (1, 'Toko Barokah', 'Jl. Barokah Raya No. 45, Jakarta', '081234567890', 'Terima Kasih Telah Berbelanja', 'Barang yang sudah dibeli tidak dapat ditukar/dikembalikan.', 10)
        """)

        // Seeding Categories
        db.execSQL("INSERT INTO categories (id, name) VALUES (1, 'Makanan')")
        db.execSQL("INSERT INTO categories (id, name) VALUES (2, 'Minuman')")
        db.execSQL("INSERT INTO categories (id, name) VALUES (3, 'Kebutuhan Rumah')")
        db.execSQL("INSERT INTO categories (id, name) VALUES (4, 'Lain-lain')")

        // Seeding Products
        db.execSQL("INSERT INTO products (barcode, name, buy_price, sell_price, stock, unit, category_id) VALUES ('8992741901115', 'Indomie Goreng Spesial', 2600.0, 3100.0, 120, 'Bks', 1)")
        // Stock 8 here and 5 further down are at or below the seeded low_stock_threshold of 10, so
        // getLowStockCount and getLowStockProducts report them from the first launch.
        db.execSQL("INSERT INTO products (barcode, name, buy_price, sell_price, stock, unit, category_id) VALUES ('8992741901116', 'Indomie Rasa Soto Lamongan', 2600.0, 3100.0, 8, 'Bks', 1)") // Triggers Alert
        db.execSQL("INSERT INTO products (barcode, name, buy_price, sell_price, stock, unit, category_id) VALUES ('8991389221151', 'Aqua Gelas 220ml', 500.0, 1000.0, 240, 'Pcs', 2)")
        db.execSQL("INSERT INTO products (barcode, name, buy_price, sell_price, stock, unit, category_id) VALUES ('8991038100111', 'Teh Botol Sosro 450ml', 3500.0, 4500.0, 45, 'Botol', 2)")
        db.execSQL("INSERT INTO products (barcode, name, buy_price, sell_price, stock, unit, category_id) VALUES ('8999999039912', 'Pepsodent Pencegah Gigi Berlubang 190g', 12500.0, 15000.0, 15, 'Pcs', 3)")
        db.execSQL("INSERT INTO products (barcode, name, buy_price, sell_price, stock, unit, category_id) VALUES ('8992696404455', 'Lifebuoy Sabun Mandi Cair Mild Care 400ml', 22000.0, 26500.0, 5, 'Pcs', 3)") // Triggers Alert
        db.execSQL("INSERT INTO products (barcode, name, buy_price, sell_price, stock, unit, category_id) VALUES ('8998866100224', 'Gula Pasir Gulaku 1kg', 14500.0, 17000.0, 25, 'Bks', 1)")
        db.execSQL("INSERT INTO products (barcode, name, buy_price, sell_price, stock, unit, category_id) VALUES ('8992759600109', 'Minyak Goreng Bimoli 2L', 28000.0, 33500.0, 18, 'Pouch', 1)")
        db.execSQL("INSERT INTO products (barcode, name, buy_price, sell_price, stock, unit, category_id) VALUES ('8993005118123', 'Susu Kental Manis Frisian Flag Cokelat', 11000.0, 13000.0, 12, 'Kaleng', 1)")
        db.execSQL("INSERT INTO products (barcode, name, buy_price, sell_price, stock, unit, category_id) VALUES ('8991001101235', 'Beras Ramos 5kg', 62000.0, 71500.0, 14, 'Karung', 1)")
    }

    // --- Authentication Operations ---
    fun login(username: String, password: String): User? {
        // Because username is UNIQUE, the query returns at most one row. Both an unknown username
        // and a wrong password end with null.
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT id, username, name, role, password FROM users WHERE username = ?", arrayOf(username))
        var user: User? = null
        // stored stays null when no row matched, which skips the hash check entirely.
        val stored = if (cursor.moveToFirst()) cursor.getString(4) else null
        // Rehashes the typed password with the salt taken from the stored value, then compares the
        // two whole 'salt:hash' strings. The salt parts are identical by construction, so the
        // strings match only when the PBKDF2 outputs match.
        if (stored != null && MessageDigest.isEqual(stored.toByteArray(), hashPassword(password, Base64.decode(stored.substringBefore(':'), Base64.NO_WRAP)).toByteArray())) {
            user = User(
                id = cursor.getInt(0),
                username = cursor.getString(1),
                name = cursor.getString(2),
                role = cursor.getString(3)
            )
        }
        cursor.close()
        return user
    }

    fun getAllUsers(): List<User> {
        val list = mutableListOf<User>()
        val db = readableDatabase
        // The password column is not selected, so User objects in this list carry no hash. Rows
        // come in id order, so the seeded admin (id 1) comes first.
        val cursor = db.rawQuery("SELECT id, username, name, role FROM users ORDER BY id ASC", null)
        while (cursor.moveToNext()) {
            list.add(
                User(
                    id = cursor.getInt(0),
                    username = cursor.getString(1),
                    name = cursor.getString(2),
                    role = cursor.getString(3)
                )
            )
        }
        cursor.close()
        return list
    }

    fun insertUser(username: String, passwordText: String, name: String, role: String): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("username", username)
            put("password", hashPassword(passwordText))
            put("name", name)
            put("role", role)
        }
        // username is UNIQUE and SQLiteDatabase.insert returns -1 on a constraint failure instead
        // of throwing, so a taken username gives false.
        val id = db.insert("users", null, values)
        return id != -1L
    }

    fun updateUser(id: Int, username: String, name: String, role: String, passwordText: String? = null): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("username", username)
            put("name", name)
            put("role", role)
            // A null or empty passwordText leaves the password column out of the update, so the
            // existing hash stays. Any other text is hashed with a new random salt.
            if (!passwordText.isNullOrEmpty()) {
                put("password", hashPassword(passwordText))
            }
        }
        // Returns false when no row has that id.
        val row = db.update("users", values, "id = ?", arrayOf(id.toString()))
        return row > 0
    }

    fun deleteUser(id: Int): Boolean {
        val db = writableDatabase
        // With foreign keys on, a user named by any transaction is protected by ON DELETE
        // RESTRICT. Their attendance rows are removed by ON DELETE CASCADE.
        val row = db.delete("users", "id = ?", arrayOf(id.toString()))
        return row > 0
    }

    // --- Categories Operations ---
    fun getAllCategories(): List<Category> {
        val list = mutableListOf<Category>()
        val db = readableDatabase
        // Sorted alphabetically by name, not by id, so the list order changes when categories are
        // renamed.
        val cursor = db.rawQuery("SELECT id, name FROM categories ORDER BY name ASC", null)
        while (cursor.moveToNext()) {
            list.add(Category(cursor.getInt(0), cursor.getString(1)))
        }
        cursor.close()
        return list
    }

    fun insertCategory(name: String): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("name", name)
        }
        // name is UNIQUE, so inserting an existing category name makes insert return -1 and this
        // return false.
        val id = db.insert("categories", null, values)
        return id != -1L
    }

    fun updateCategory(id: Int, name: String): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("name", name)
        }
        val row = db.update("categories", values, "id = ?", arrayOf(id.toString()))
        return row > 0
    }

    fun deleteCategory(id: Int): Boolean {
        val db = writableDatabase
        // Products in the category stay, with category_id set to NULL by ON DELETE SET NULL.
        // getAllProducts then reads a null category id and, through its LEFT JOIN, a null category
        // name.
        val row = db.delete("categories", "id = ?", arrayOf(id.toString()))
        return row > 0
    }

    // --- Products Operations ---
    fun getAllProducts(): List<Product> {
        val list = mutableListOf<Product>()
        val db = readableDatabase
        // LEFT JOIN so products with a NULL category_id, or one whose category was deleted, still
        // appear, with a NULL category_name.
        val cursor = db.rawQuery("""
            SELECT p.id, p.barcode, p.name, p.buy_price, p.sell_price, p.stock, p.unit, p.category_id, c.name as category_name
            FROM products p
            LEFT JOIN categories c ON p.category_id = c.id
            ORDER BY p.name ASC
        """, null)
        while (cursor.moveToNext()) {
            list.add(
                Product(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getDouble(3),
                    cursor.getDouble(4),
                    cursor.getInt(5),
                    cursor.getString(6),
                    if (cursor.isNull(7)) null else cursor.getInt(7),
                    cursor.getString(8)
                )
            )
        }
        cursor.close()
        return list
    }

    fun getProductByBarcode(barcode: String): Product? {
        val db = readableDatabase
        // barcode is UNIQUE, so moveToFirst sees at most one row. An unknown barcode returns null.
        val cursor = db.rawQuery("""
            SELECT p.id, p.barcode, p.name, p.buy_price, p.sell_price, p.stock, p.unit, p.category_id, c.name as category_name
            FROM products p
            LEFT JOIN categories c ON p.category_id = c.id
            WHERE p.barcode = ?
        """, arrayOf(barcode))
        var product: Product? = null
        if (cursor.moveToFirst()) {
            product = Product(
                cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getDouble(3),
                cursor.getDouble(4),
                cursor.getInt(5),
                cursor.getString(6),
                if (cursor.isNull(7)) null else cursor.getInt(7),
                cursor.getString(8)
            )
        }
        cursor.close()
        return product
    }

    fun insertProduct(barcode: String, name: String, buyPrice: Double, sellPrice: Double, stock: Int, unit: String, categoryId: Int?): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("barcode", barcode)
            put("name", name)
            put("buy_price", buyPrice)
            put("sell_price", sellPrice)
            put("stock", stock)
            put("unit", unit)
            // putNull rather than leaving the key out, so the column is explicitly NULL when no
            // category is given.
            if (categoryId != null) put("category_id", categoryId) else putNull("category_id")
        }
        // A duplicate barcode violates UNIQUE, so insert returns -1 and this returns false.
        val id = db.insert("products", null, values)
        return id != -1L
    }

    fun updateProduct(id: Int, barcode: String, name: String, buyPrice: Double, sellPrice: Double, stock: Int, unit: String, categoryId: Int?): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("barcode", barcode)
            put("name", name)
            put("buy_price", buyPrice)
            put("sell_price", sellPrice)
            put("stock", stock)
            put("unit", unit)
            // In an update, putNull clears a product's existing category. Leaving the key out
            // would instead keep the old one.
            if (categoryId != null) put("category_id", categoryId) else putNull("category_id")
        }
        // stock is written as given, replacing the count that saveTransaction decrements and
        // deleteTransaction restores.
        val row = db.update("products", values, "id = ?", arrayOf(id.toString()))
        return row > 0
    }

    fun deleteProduct(id: Int): Boolean {
        val db = writableDatabase
        // Past sale lines keep their snapshot name, price and buy_price but get product_id set to
        // NULL. deleteTransaction then skips restocking them, and getBestSellers still groups them
        // by name.
        val row = db.delete("products", "id = ?", arrayOf(id.toString()))
        return row > 0
    }

    // --- Transactions Operations ---
    fun getNextInvoiceNumber(): String {
        // Invoices have the form 'INV-yyyyMMdd-NNNN', and the sequence restarts each day because
        // only today's prefix is searched.
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val dateStr = sdf.format(Date())
        val db = readableDatabase
        // 'INV-' (4 characters), 8 date digits and '-' take 13 characters, so SUBSTR from position
        // 14 is the sequence. For 'INV-yyyyMMdd-0007' the cast gives 7, the highest of today's
        // numbers is kept, and the next invoice is 0008.
        val cursor = db.rawQuery("SELECT MAX(CAST(SUBSTR(invoice_no, 14) AS INTEGER)) FROM transactions WHERE invoice_no LIKE ?", arrayOf("INV-$dateStr-%"))
        var last = 0
        // When no invoice exists for today, MAX returns NULL. The cursor reads that as 0, so the
        // first invoice of the day is 0001.
        if (cursor.moveToFirst()) {
            last = cursor.getInt(0)
        }
        cursor.close()
        
        // padStart only pads and never truncates, so a day past 9999 gets five-digit numbers,
        // which the SUBSTR/CAST above still reads correctly.
        val num = (last + 1).toString().padStart(4, '0')
        return "INV-$dateStr-$num"
    }

    /**
     * Saves transaction into transactions, transaction_details, and decrements stock.
     * Credit sales ("piutang") also get a receivable record.
     */
    fun saveTransaction(
        userId: Int,
        items: List<Pair<Product, Int>>, // List of Product and qty
        discount: Double,
        paymentType: String, // "cash" or "piutang"
        customerName: String?,
        dueDate: String?,
        payAmount: Double
    ): Pair<Boolean, String> {
        // Every write below sits in one database transaction. Either the header, all detail lines,
        // all stock changes and any receivable are stored together, or none are.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Runs on the same connection after beginTransaction, so the MAX lookup sees this
            // transaction's state. invoice_no is UNIQUE, so a clash makes the header insert fail
            // and the whole sale roll back.
            val invoiceNo = getNextInvoiceNumber()
            var totalAmount = 0.0
            for ((prod, qty) in items) {
                // Totals use the sellPrice held in each cart Product, not a fresh read from
                // products. For example, 2 × 3100 plus 1 × 1000 gives 7200.
                totalAmount += prod.sellPrice * qty
            }

            // Continuing the example, a discount of 200 turns 7200 into a grandTotal of 7000.
            val grandTotal = totalAmount - discount
            var changeAmount = 0.0
            var status = "paid"

            if (paymentType == "cash") {
                // Cash paid 10000 against 7000 gives change 3000. For credit sales change stays
                // 0.0 and the header is 'unpaid', while payAmount is recorded as the down payment.
                changeAmount = payAmount - grandTotal
            } else {
                status = "unpaid"
            }

            // 1. Insert Transaction Header
            val txVal = ContentValues().apply {
                put("invoice_no", invoiceNo)
                put("user_id", userId)
                put("total_amount", totalAmount)
                put("discount", discount)
                put("grand_total", grandTotal)
                put("pay", payAmount)
                put("change_amount", changeAmount)
                put("payment_type", paymentType)
                put("customer_name", customerName)
                put("due_date", dueDate)
                put("status", status)
                // A local-time string in the format SQLite's DATE() parses. Writing it explicitly
                // avoids the CURRENT_TIMESTAMP default, which SQLite fills in UTC and which would
                // put late sales on the wrong day in the date-grouped reports.
                put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            }
            val txId = db.insert("transactions", null, txVal)
            // Throwing jumps to catch before setTransactionSuccessful, so endTransaction rolls
            // back everything done so far.
            if (txId == -1L) throw Exception("Failed to insert transaction")

            // 2. Insert Details & Update Stock
            for ((prod, qty) in items) {
                val detailVal = ContentValues().apply {
                    put("transaction_id", txId)
                    put("product_id", prod.id)
                    put("product_name", prod.name)
                    put("price", prod.sellPrice)
                    put("qty", qty)
                    put("subtotal", prod.sellPrice * qty)
                    // The buy price is copied at sale time, so getSalesReport computes cost from
                    // it and later price edits don't change past profit.
                    put("buy_price", prod.buyPrice)
                }
                // Each cart line becomes one detail row followed by a stock decrement. The
                // decrement floors at zero: stock 3 sold in quantity 5 ends at 0, not -2.
                db.insert("transaction_details", null, detailVal)

                // Deduct Stock from the stored count, not the cart's copy
                db.execSQL("UPDATE products SET stock = MAX(stock - ?, 0) WHERE id = ?", arrayOf(qty, prod.id))
            }

            // 3. Record Piutang for credit sales
            if (paymentType == "piutang") {
                val recVal = ContentValues().apply {
                    put("transaction_id", txId)
                    // customer_name is NOT NULL in receivables, hence the fallback name when the
                    // sale has no customer.
                    put("customer_name", customerName ?: "Pelanggan Umum")
                    put("total_amount", grandTotal)
                    put("paid_amount", payAmount)
                    // A missing due date is stored as '' rather than NULL. In getAllReceivables'
                    // ascending due_date order it sorts after NULL dates and before every real
                    // date.
                    put("due_date", dueDate ?: "")
                    // With grandTotal 7000 and a down payment of 2000, the record is 'partial'
                    // with 5000 outstanding. With no down payment it is 'unpaid'.
                    put("status", if (payAmount > 0) "partial" else "unpaid")
                    put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
                }
                db.insert("receivables", null, recVal)

                if (payAmount > 0) {
                    // Nothing is inserted on this connection between the receivables insert and
                    // this query, so last_insert_rowid is that receivable's id. Logging the down
                    // payment as the first installment keeps the sum of getReceivablePayments
                    // equal to paid_amount.
                    val recIdCursor = db.rawQuery("SELECT last_insert_rowid()", null)
                    if (recIdCursor.moveToFirst()) {
                        val recId = recIdCursor.getInt(0)
                        val payVal = ContentValues().apply {
                            put("receivable_id", recId)
                            put("pay_amount", payAmount)
                            put("note", "Pembayaran awal saat transaksi")
                            put("payment_date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
                        }
                        db.insert("receivable_payments", null, payVal)
                    }
                    recIdCursor.close()
                }
            }

            db.setTransactionSuccessful()
            return Pair(true, invoiceNo)
        } catch (e: Exception) {
            e.printStackTrace()
            // An empty invoice string together with false tells the caller that everything was
            // rolled back.
            return Pair(false, "")
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran. Otherwise it rolls back
            // every write above.
            db.endTransaction()
        }
    }

    // --- Receivables CRUD ---
    fun getAllReceivables(statusFilter: String? = null): List<Receivable> {
        val list = mutableListOf<Receivable>()
        val db = readableDatabase
        // The LEFT JOIN yields a NULL invoice_no for receivables with no sale, such as those from
        // insertManualReceivable, and COALESCE shows them as 'MANUAL'.
        var query = """
            SELECT r.id, r.transaction_id, COALESCE(t.invoice_no, 'MANUAL') as invoice_no, r.customer_name, r.total_amount, r.paid_amount, r.due_date, r.notes, r.status, r.paid_by, r.created_at
            FROM receivables r
            LEFT JOIN transactions t ON r.transaction_id = t.id
        """
        val args = mutableListOf<String>()
        // A null filter or the value "all" leaves out the WHERE clause and returns every status.
        if (statusFilter != null && statusFilter != "all") {
            query += " WHERE r.status = ?"
            args.add(statusFilter)
        }
        // In SQLite's ascending order NULL due dates come first, then '' values, then 'yyyy-MM-dd'
        // dates in calendar order.
        query += " ORDER BY r.due_date ASC"
        val cursor = db.rawQuery(query, if (args.isEmpty()) null else args.toTypedArray())
        while (cursor.moveToNext()) {
            list.add(
                Receivable(
                    id = cursor.getInt(0),
                    transactionId = if (cursor.isNull(1)) null else cursor.getInt(1),
                    invoiceNo = cursor.getString(2),
                    customerName = cursor.getString(3),
                    totalAmount = cursor.getDouble(4),
                    paidAmount = cursor.getDouble(5),
                    dueDate = if (cursor.isNull(6)) null else cursor.getString(6),
                    notes = if (cursor.isNull(7)) null else cursor.getString(7),
                    status = cursor.getString(8),
                    paidBy = if (cursor.isNull(9)) null else cursor.getString(9),
                    createdAt = cursor.getString(10)
                )
            )
        }
        cursor.close()
        return list
    }

    fun getReceivablePayments(receivableId: Int): List<ReceivablePayment> {
        val list = mutableListOf<ReceivablePayment>()
        val db = readableDatabase
        // Newest first. payment_date strings in 'yyyy-MM-dd HH:mm:ss' sort chronologically as
        // text.
        val cursor = db.rawQuery("SELECT id, receivable_id, pay_amount, payment_date, note FROM receivable_payments WHERE receivable_id = ? ORDER BY payment_date DESC", arrayOf(receivableId.toString()))
        while (cursor.moveToNext()) {
            list.add(
                ReceivablePayment(
                    id = cursor.getInt(0),
                    receivableId = cursor.getInt(1),
                    payAmount = cursor.getDouble(2),
                    paymentDate = cursor.getString(3),
                    note = cursor.getString(4)
                )
            )
        }
        cursor.close()
        return list
    }

    fun payReceivableInstallment(receivableId: Int, amount: Double, note: String?, paidBy: String?): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Get current values
            val cursor = db.rawQuery("SELECT total_amount, paid_amount, transaction_id FROM receivables WHERE id = ?", arrayOf(receivableId.toString()))
            if (!cursor.moveToFirst()) {
                cursor.close()
                throw Exception("Receivable not found")
            }
            val total = cursor.getDouble(0)
            val currentPaid = cursor.getDouble(1)
            val txId = if (cursor.isNull(2)) null else cursor.getInt(2)
            cursor.close()

            val newPaid = currentPaid + amount
            // Example: total 100000, already paid 30000. An amount of 70000 reaches 100000 and the
            // status becomes 'paid'. An amount of 20000 gives 50000 and 'partial'. An overpayment
            // is stored as is, so paid_amount may exceed total.
            val status = if (newPaid >= total) "paid" else if (newPaid > 0) "partial" else "unpaid"

            // Update receivable
            val recVal = ContentValues().apply {
                put("paid_amount", newPaid)
                put("status", status)
                // A null paidBy leaves any earlier paid_by text in place instead of clearing it.
                if (paidBy != null) put("paid_by", paidBy)
            }
            db.update("receivables", recVal, "id = ?", arrayOf(receivableId.toString()))

            // Insert installment log
            val payVal = ContentValues().apply {
                put("receivable_id", receivableId)
                put("pay_amount", amount)
                put("note", note)
                put("payment_date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            }
            db.insert("receivable_payments", null, payVal)

            // Fully paid: settle the linked transaction
            if (status == "paid" && txId != null) {
                val txVal = ContentValues().apply {
                    put("status", "paid")
                    put("pay", total)
                    put("change_amount", 0.0)
                }
                db.update("transactions", txVal, "id = ?", arrayOf(txId.toString()))
            }

            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A manual receivable has no sale and no due date, starts 'unpaid' with nothing paid, and
     * appears as 'MANUAL' in getAllReceivables.
     */
    fun insertManualReceivable(customerName: String, totalAmount: Double, notes: String): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val recVal = ContentValues().apply {
                putNull("transaction_id")
                put("customer_name", customerName)
                put("total_amount", totalAmount)
                put("paid_amount", 0.0)
                putNull("due_date")
                put("notes", notes)
                put("status", "unpaid")
                put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            }
            val recId = db.insert("receivables", null, recVal)
            // The only failure path is insert returning -1. Throwing then rolls back through the
            // finally block.
            if (recId == -1L) throw Exception("Failed to insert manual receivable")
            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            db.endTransaction()
        }
    }

    fun markReceivableAsPaid(receivableId: Int, officerName: String): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Get current values
            val cursor = db.rawQuery("SELECT total_amount, paid_amount, transaction_id FROM receivables WHERE id = ?", arrayOf(receivableId.toString()))
            if (!cursor.moveToFirst()) {
                cursor.close()
                throw Exception("Receivable not found")
            }
            val total = cursor.getDouble(0)
            val currentPaid = cursor.getDouble(1)
            val txId = if (cursor.isNull(2)) null else cursor.getInt(2)
            cursor.close()

            // The outstanding balance. For total 100000 with 30000 paid, 70000 is logged as the
            // closing installment.
            val amountToPay = total - currentPaid
            // An already settled receivable commits an empty transaction and reports success, so
            // repeated calls add no zero or negative installment rows.
            if (amountToPay <= 0.0) {
                db.setTransactionSuccessful()
                return true
            }

            val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            // paid_by stores the officer's name and the settlement time together as one text
            // value.
            val paidByInfo = "$officerName pada $timeStr"

            // Update receivable
            val recVal = ContentValues().apply {
                // paid_amount is set to the total rather than added to, so the receivable matches
                // the installment log after this payment.
                put("paid_amount", total)
                put("status", "paid")
                put("paid_by", paidByInfo)
            }
            db.update("receivables", recVal, "id = ?", arrayOf(receivableId.toString()))

            // Insert installment log
            val payVal = ContentValues().apply {
                put("receivable_id", receivableId)
                put("pay_amount", amountToPay)
                put("note", "Pelunasan oleh $officerName")
                put("payment_date", timeStr)
            }
            db.insert("receivable_payments", null, payVal)

            // Mark linked transaction as paid if exists
            if (txId != null) {
                val txVal = ContentValues().apply {
                    put("status", "paid")
                    put("pay", total)
                    put("change_amount", 0.0)
                }
                db.update("transactions", txVal, "id = ?", arrayOf(txId.toString()))
            }

            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            db.endTransaction()
        }
    }

    // --- Transaction Reading Operations ---
    fun getAllTransactions(invoiceQuery: String? = null, dateQuery: String? = null): List<Transaction> {
        val list = mutableListOf<Transaction>()
        val db = readableDatabase
        // An inner JOIN on users: ON DELETE RESTRICT stops a user referenced by a transaction from
        // being deleted, so every sale keeps its cashier row.
        var query = """
            SELECT t.id, t.invoice_no, t.user_id, u.name as cashier_name, t.total_amount, t.discount, t.grand_total, t.pay, t.change_amount, t.payment_type, t.customer_name, t.due_date, t.status, t.created_at
            FROM transactions t
            JOIN users u ON t.user_id = u.id
        """
        val conditions = mutableListOf<String>()
        val args = mutableListOf<String>()

        if (!invoiceQuery.isNullOrEmpty()) {
            conditions.add("t.invoice_no LIKE ?")
            // The input is wrapped in % on both sides, so any part of an invoice number matches,
            // for example just the sequence digits.
            args.add("%$invoiceQuery%")
        }
        if (!dateQuery.isNullOrEmpty()) {
            // dateQuery must be in 'yyyy-MM-dd' form to equal what DATE() returns for the stored
            // created_at strings.
            conditions.add("DATE(t.created_at) = ?")
            args.add(dateQuery)
        }
        if (conditions.isNotEmpty()) {
            query += " WHERE " + conditions.joinToString(" AND ")
        }
        // created_at text sorts chronologically, so the newest sales come first.
        query += " ORDER BY t.created_at DESC"
        val cursor = db.rawQuery(query, if (args.isEmpty()) null else args.toTypedArray())
        while (cursor.moveToNext()) {
            list.add(
                Transaction(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getInt(2),
                    cursor.getString(3),
                    cursor.getDouble(4),
                    cursor.getDouble(5),
                    cursor.getDouble(6),
                    cursor.getDouble(7),
                    cursor.getDouble(8),
                    cursor.getString(9),
                    cursor.getString(10),
                    cursor.getString(11),
                    cursor.getString(12),
                    cursor.getString(13)
                )
            )
        }
        cursor.close()
        return list
    }

    fun getTransactionById(txId: Int): Transaction? {
        val db = readableDatabase
        val query = """
            SELECT t.id, t.invoice_no, t.user_id, u.name as cashier_name, t.total_amount, t.discount, t.grand_total, t.pay, t.change_amount, t.payment_type, t.customer_name, t.due_date, t.status, t.created_at
            FROM transactions t
            JOIN users u ON t.user_id = u.id
            WHERE t.id = ?
        """
        val cursor = db.rawQuery(query, arrayOf(txId.toString()))
        var transaction: Transaction? = null
        if (cursor.moveToFirst()) {
            transaction = Transaction(
                cursor.getInt(0),
                cursor.getString(1),
                cursor.getInt(2),
                cursor.getString(3),
                cursor.getDouble(4),
                cursor.getDouble(5),
                cursor.getDouble(6),
                cursor.getDouble(7),
                cursor.getDouble(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getString(11),
                cursor.getString(12),
                cursor.getString(13)
            )
        }
        cursor.close()
        return transaction
    }

    fun getTransactionDetails(transactionId: Int): List<TransactionDetail> {
        val list = mutableListOf<TransactionDetail>()
        val db = readableDatabase
        // buy_price is not selected, so these detail objects carry no cost. Only getSalesReport
        // reads cost, and it does so in SQL.
        val cursor = db.rawQuery("SELECT id, transaction_id, product_id, product_name, price, qty, subtotal FROM transaction_details WHERE transaction_id = ?", arrayOf(transactionId.toString()))
        while (cursor.moveToNext()) {
            list.add(
                TransactionDetail(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    if (cursor.isNull(2)) null else cursor.getInt(2),
                    cursor.getString(3),
                    cursor.getDouble(4),
                    cursor.getInt(5),
                    cursor.getDouble(6)
                )
            )
        }
        cursor.close()
        return list
    }

    fun deleteTransaction(txId: Int): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Restock items first
            val details = getTransactionDetails(txId)
            for (item in details) {
                // Lines whose product was deleted have a NULL product_id and are not restocked.
                if (item.productId != null) {
                    db.execSQL("UPDATE products SET stock = stock + ? WHERE id = ?", arrayOf(item.qty, item.productId))
                }
            }
            // Through CASCADE, deleting the header also removes its detail lines, any receivable
            // created for it, and that receivable's installment rows.
            db.delete("transactions", "id = ?", arrayOf(txId.toString()))
            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            db.endTransaction()
        }
    }

    // --- Attendance Operations ---
    fun getAttendanceForUserToday(userId: Int): Attendance? {
        // The date is taken in device local time, the same as checkInUser writes. If several rows
        // exist, ordering by check_in with LIMIT 1 picks the latest.
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val db = readableDatabase
        val query = """
            SELECT a.id, a.user_id, u.name, a.check_in, a.check_out, a.date, a.status, a.notes
            FROM attendance a
            JOIN users u ON a.user_id = u.id
            WHERE a.user_id = ? AND a.date = ?
            ORDER BY a.check_in DESC LIMIT 1
        """
        val cursor = db.rawQuery(query, arrayOf(userId.toString(), todayStr))
        var attendance: Attendance? = null
        if (cursor.moveToFirst()) {
            attendance = Attendance(
                cursor.getInt(0),
                cursor.getInt(1),
                cursor.getString(2),
                cursor.getString(3),
                if (cursor.isNull(4)) null else cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7)
            )
        }
        cursor.close()
        return attendance
    }

    fun checkInUser(userId: Int, notes: String?): Boolean {
        val db = writableDatabase
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        // Only one check-in per user per day
        val current = getAttendanceForUserToday(userId)
        // Any row today blocks another check-in, including one that has already checked out, so
        // each user gets one attendance row per day.
        if (current != null) return false

        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The device's local hour decides the status: 07:59 gives 'present', while 08:00 and later
        // give 'late'.
        val status = if (hour >= 8) "late" else "present"

        val values = ContentValues().apply {
            put("user_id", userId)
            put("check_in", timeStr)
            put("date", todayStr)
            put("status", status)
            put("notes", notes)
        }
        val id = db.insert("attendance", null, values)
        return id != -1L
    }

    fun checkOutUser(userId: Int): Boolean {
        val db = writableDatabase
        val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        val current = getAttendanceForUserToday(userId)
        if (current == null) return false
        // Returns false when there was no check-in today or the day's row is already closed, so
        // check_out is written at most once.
        if (current.checkOut != null) return false

        val values = ContentValues().apply {
            put("check_out", timeStr)
        }
        val row = db.update("attendance", values, "id = ?", arrayOf(current.id.toString()))
        return row > 0
    }

    fun getAllAttendanceRecords(): List<Attendance> {
        val list = mutableListOf<Attendance>()
        val db = readableDatabase
        val query = """
            SELECT a.id, a.user_id, u.name, a.check_in, a.check_out, a.date, a.status, a.notes
            FROM attendance a
            JOIN users u ON a.user_id = u.id
            ORDER BY a.check_in DESC
        """
        val cursor = db.rawQuery(query, null)
        while (cursor.moveToNext()) {
            list.add(
                Attendance(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    if (cursor.isNull(4)) null else cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7)
                )
            )
        }
        cursor.close()
        return list
    }

    fun getActiveStaffCountToday(): Int {
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val db = readableDatabase
        // Counts users who checked in today and have no check-out yet. DISTINCT makes any user
        // with several open rows count once.
        val cursor = db.rawQuery("SELECT COUNT(DISTINCT user_id) FROM attendance WHERE date = ? AND check_out IS NULL", arrayOf(todayStr))
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    // --- Settings Operations ---
    fun getSettings(): Settings {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT id, store_name, store_address, store_phone, receipt_header, receipt_footer, low_stock_threshold FROM settings WHERE id = 1", null)
        // If settings row 1 is missing, the returned values match the seeded row, so callers
        // always get a Settings object.
        var settings = Settings(1, "Toko Barokah", "Jl. Barokah Raya No. 45, Jakarta", "081234567890", "Terima Kasih Telah Berbelanja", "Barang yang sudah dibeli tidak dapat ditukar/dikembalikan.", 10)
        if (cursor.moveToFirst()) {
            settings = Settings(
                cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getInt(6)
            )
        }
        cursor.close()
        return settings
    }

    fun updateSettings(storeName: String, storeAddress: String, storePhone: String, receiptHeader: String, receiptFooter: String, threshold: Int): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("store_name", storeName)
            put("store_address", storeAddress)
            put("store_phone", storePhone)
            put("receipt_header", receiptHeader)
            put("receipt_footer", receiptFooter)
            put("low_stock_threshold", threshold)
        }
        // Only row 1 is updated. If that row is missing, nothing is inserted and the method
        // returns false.
        val row = db.update("settings", values, "id = 1", null)
        return row > 0
    }

    // --- Dashboard Analytics Operations ---
    fun getTodaySales(isAdmin: Boolean, userId: Int): Double {
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val db = readableDatabase
        // Admins get the store-wide total. Other users get only sales whose user_id is theirs.
        val query = if (isAdmin) {
            "SELECT SUM(grand_total) FROM transactions WHERE DATE(created_at) = ?"
        } else {
            "SELECT SUM(grand_total) FROM transactions WHERE DATE(created_at) = ? AND user_id = ?"
        }
        val args = if (isAdmin) arrayOf(todayStr) else arrayOf(todayStr, userId.toString())
        val cursor = db.rawQuery(query, args)
        var total = 0.0
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0)
        }
        cursor.close()
        return total
    }

    fun getActivePiutangAmount(isAdmin: Boolean, userId: Int): Double {
        val db = readableDatabase
        // The admin sum includes manual receivables. The non-admin query inner-joins transactions,
        // so receivables without a sale never count toward a user's total.
        val query = if (isAdmin) {
            "SELECT SUM(total_amount - paid_amount) FROM receivables WHERE status != 'paid'"
        } else {
            "SELECT SUM(r.total_amount - r.paid_amount) FROM receivables r JOIN transactions t ON r.transaction_id = t.id WHERE r.status != 'paid' AND t.user_id = ?"
        }
        val args = if (isAdmin) null else arrayOf(userId.toString())
        val cursor = db.rawQuery(query, args)
        var total = 0.0
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0)
        }
        cursor.close()
        return total
    }

    fun getLowStockCount(threshold: Int): Int {
        val db = readableDatabase
        // The comparison is inclusive: with a threshold of 10, a product with exactly 10 in stock
        // counts as low.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM products WHERE stock <= ?", arrayOf(threshold.toString()))
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun getLowStockProducts(threshold: Int): List<Product> {
        val list = mutableListOf<Product>()
        val db = readableDatabase
        // Returns the five lowest-stock products, emptiest first. No category is joined, so the
        // category name is not set in these objects.
        val cursor = db.rawQuery("""
            SELECT id, barcode, name, buy_price, sell_price, stock, unit, category_id
            FROM products WHERE stock <= ? ORDER BY stock ASC LIMIT 5
        """, arrayOf(threshold.toString()))
        while (cursor.moveToNext()) {
            list.add(
                Product(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getDouble(3),
                    cursor.getDouble(4),
                    cursor.getInt(5),
                    cursor.getString(6),
                    if (cursor.isNull(7)) null else cursor.getInt(7)
                )
            )
        }
        cursor.close()
        return list
    }

    fun getSalesChartData(isAdmin: Boolean, userId: Int): List<Pair<String, Double>> {
        val list = mutableListOf<Pair<String, Double>>()
        val db = readableDatabase
        val sdfDb = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Month abbreviations in the labels follow the device locale, while the query dates use
        // the fixed 'yyyy-MM-dd' pattern.
        val sdfLabel = SimpleDateFormat("dd MMM", Locale.getDefault())
        
        // Past 7 days
        for (i in 6 downTo 0) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -i)
            val dateDbStr = sdfDb.format(calendar.time)
            val labelStr = sdfLabel.format(calendar.time)

            val query = if (isAdmin) {
                "SELECT SUM(grand_total) FROM transactions WHERE DATE(created_at) = ?"
            } else {
                "SELECT SUM(grand_total) FROM transactions WHERE DATE(created_at) = ? AND user_id = ?"
            }
            val args = if (isAdmin) arrayOf(dateDbStr) else arrayOf(dateDbStr, userId.toString())
            val cursor = db.rawQuery(query, args)
            var sum = 0.0
            // SUM over a day with no sales is NULL. The isNull check leaves sum at 0.0, so quiet
            // days still appear in the chart as zero.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                sum = cursor.getDouble(0)
            }
            cursor.close()
            list.add(Pair(labelStr, sum))
        }
        return list
    }

    fun getSalesReport(startDate: String, endDate: String): List<SalesReport> {
        val list = mutableListOf<SalesReport>()
        val db = readableDatabase
        // Revenue is grand_total after discount. Cost is qty × snapshot buy_price per line, summed
        // per sale and then per day. BETWEEN on 'yyyy-MM-dd' strings includes both end dates, and
        // only days that have sales appear.
        val query = """
            SELECT DATE(t.created_at) as sales_date,
                   SUM(t.grand_total) as revenue,
                   SUM(
                     (SELECT SUM(d.qty * d.buy_price) 
                      FROM transaction_details d 
                      WHERE d.transaction_id = t.id)
                   ) as cost
            FROM transactions t
            WHERE DATE(t.created_at) BETWEEN ? AND ?
            GROUP BY DATE(t.created_at)
            ORDER BY sales_date ASC
        """
        val cursor = db.rawQuery(query, arrayOf(startDate, endDate))
        while (cursor.moveToNext()) {
            val date = cursor.getString(0)
            val revenue = cursor.getDouble(1)
            val cost = cursor.getDouble(2)
            // Example: a sale with grand total 7000 whose lines are 2 × 2600 and 1 × 500 costs
            // 5700, giving a profit of 1300.
            val profit = revenue - cost
            list.add(SalesReport(date, revenue, cost, profit))
        }
        cursor.close()
        return list
    }

    fun getBestSellers(startDate: String, endDate: String): List<BestSellerProduct> {
        val list = mutableListOf<BestSellerProduct>()
        val db = readableDatabase
        // Groups by the snapshot product_name, so one product renamed between sales appears as two
        // rows, and different products sharing a name are combined. The top five by quantity are
        // returned.
        val query = """
            SELECT d.product_name, SUM(d.qty) as total_qty, SUM(d.subtotal) as total_subtotal
            FROM transaction_details d
            JOIN transactions t ON d.transaction_id = t.id
            WHERE DATE(t.created_at) BETWEEN ? AND ?
            GROUP BY d.product_name
            ORDER BY total_qty DESC LIMIT 5
        """
        val cursor = db.rawQuery(query, arrayOf(startDate, endDate))
        while (cursor.moveToNext()) {
            list.add(
                BestSellerProduct(
                    cursor.getString(0),
                    cursor.getInt(1),
                    cursor.getDouble(2)
                )
            )
        }
        cursor.close()
        return list
    }
}

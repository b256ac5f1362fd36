-- The sample database, in H2's SQL: customers, their orders, who referred whom, and a procedure.
CREATE SCHEMA IF NOT EXISTS "sales";
CREATE TABLE "sales"."customer" ("id" INT PRIMARY KEY, "name" VARCHAR(40) NOT NULL, "city" VARCHAR(40));
CREATE TABLE "sales"."orders" ("id" INT PRIMARY KEY, "customer_id" INT NOT NULL REFERENCES "sales"."customer",
    "amount" DECIMAL(10, 2) NOT NULL, "note" VARCHAR(100));
CREATE TABLE "sales"."referral" ("referrer" INT NOT NULL, "referred" INT NOT NULL);
INSERT INTO "sales"."customer" VALUES (1, 'Ada', 'London'), (2, 'Grace', 'Arlington'), (3, 'Edsger', NULL);
INSERT INTO "sales"."orders" VALUES (10, 1, 25.50, 'first'), (11, 1, 120.00, NULL), (12, 2, 75.25, NULL);
INSERT INTO "sales"."referral" VALUES (1, 2), (1, 3);
CREATE ALIAS "sales"."orders_over" AS $$
java.sql.ResultSet ordersOver(java.sql.Connection connection, java.math.BigDecimal minimum) throws java.sql.SQLException {
    java.sql.PreparedStatement statement = connection.prepareStatement(
        "SELECT \"id\", \"customer_id\", \"amount\" FROM \"sales\".\"orders\" WHERE \"amount\" > ? ORDER BY \"id\"");
    statement.setBigDecimal(1, minimum);
    return statement.executeQuery();
}
$$;

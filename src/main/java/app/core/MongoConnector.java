/*
 * Holds one client and one default database for the whole process, opened by connect() from
 * AppConfig's connection string and database name. getCollection reads from that default database,
 * and getCollectionFrom reads from any database on the same client. Both read the static fields,
 * so connect() must run before either of them is called.
 */
package app.core;

import com.mongodb.ConnectionString;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;

@Slf4j
public class MongoConnector {
    private static MongoDatabase database = null;
    private static MongoClient client = null;

    public static void connect() {
        // Later calls return at once, so the client and database are created only on the first
        // successful call.
        if (database != null) return;

        try {
            String connectAddress = AppConfig.getValue("mongoDB");
            String dbName = AppConfig.getDbName();

            client = MongoClients.create(new ConnectionString(connectAddress));
            database = client.getDatabase(dbName);
        } catch (MongoException e) {
            log.error("", e);
            // The exception is logged and rethrown; database is assigned last, so it stays null
            // after a failure and the next connect() tries again.
            throw e;
        }
    }

    public static MongoCollection<Document> getCollectionFrom(String collectionName, String dbName) {
        try {
            MongoDatabase db = client.getDatabase(dbName);
            return db.getCollection(collectionName);
        } catch (MongoException e) {
            log.error("", e);
        }

        // Unlike connect(), a MongoException here is logged and swallowed, and callers receive
        // null.
        return null;
    }

    public static MongoCollection<Document> getCollection(String collectionName) {
        return database.getCollection(collectionName);
    }
}

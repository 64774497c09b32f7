/*
 * Maps an Asset object to and from rows of the `Asset` SQLite table for the DBFlow library: it
 * declares one column property per field, supplies the CREATE TABLE and INSERT SQL, and binds or
 * reads all 39 columns. Insert statement binding, ContentValues binding, the SQL column lists,
 * ALL_COLUMN_PROPERTIES and getProperty all follow the same column order, from `id` through
 * `lastPlayed`. The Date fields and the two list fields pass through type converters that this
 * instance holds. The static column properties reach those converters through FlowManager, so they
 * resolve only once an Asset_Table instance is registered. Rows are matched on `id` alone, which
 * is the table's primary key.
 */
package com.branovex.playmaker.app.data;

import android.content.ContentValues;
import android.database.Cursor;

import c.g.a.a.b.d_2;
import c.g.a.a.e.a.a.a_2;
import c.g.a.a.e.a.a.b_2;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import c.g.a.a.e.a.a.f_2;
import c.g.a.a.e.a.a.g_2;
import c.g.a.a.e.a.p;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import c.g.a.a.e.e_2;
import c.g.a.a.f.h_2;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.Date;
import java.util.List;

public final class Asset_Table extends h_2<Asset> {
  /**
   * Column property for the primary key; getPrimaryConditionClause builds its equality condition
   * from this property, so `id` alone identifies a row.
   */
  public static final LongProperty id;
  
  public static final f_2<String> manifest;
  
  public static final f_2<String> name;
  
  public static final f_2<String> project;
  
  public static final f_2<String> notes;
  
  /**
   * Typed with the database type Long and the model type Date, so comparisons against it need the
   * date converter that the resolver in the static block supplies.
   */
  public static final g_2<Long, Date> created;
  
  public static final g_2<Long, Date> updated;
  
  public static final f_2<String> drmEnvironment;
  
  public static final f_2<String> merchant;
  
  public static final f_2<String> assetId;
  
  public static final f_2<String> variantId;
  
  public static final f_2<String> userId;
  
  public static final f_2<String> sessionId;
  
  public static final f_2<String> authToken;
  
  public static final f_2<String> customPlayreadyUrl;
  
  public static final f_2<String> customWidevineUrl;
  
  public static final f_2<String> customOmaUrl;
  
  public static final f_2<String> contentType;
  
  public static final f_2<Boolean> live;
  
  public static final f_2<Boolean> fariplay;
  
  public static final f_2<Boolean> threesixty;
  
  public static final f_2<Boolean> drmtodayOnboard;
  
  public static final f_2<Boolean> disableTypeDetection;
  
  public static final f_2<String> extra;
  
  public static final f_2<String> thumb;
  
  public static final f_2<String> poster;
  
  public static final f_2<Boolean> subtitles;
  
  public static final f_2<Boolean> multiAudio;
  
  public static final f_2<String> byline;
  
  public static final f_2<String> codec;
  
  /**
   * Stored as a String in the database but held as a List on the model; StringListConverter
   * translates between the two.
   */
  public static final g_2<String, List> audioCodecs;
  
  public static final g_2<String, List> subtitleTracks;
  
  public static final f_2<String> hoster;
  
  public static final f_2<String> customHoster;
  
  public static final f_2<String> issueLinks;
  
  public static final f_2<String> customer;
  
  public static final f_2<String> metaData;
  
  public static final LongProperty playCount;
  
  public static final g_2<Long, Date> lastPlayed;
  
  /**
   * Every column property in the same order as the INSERT column list and the binding indexes (id
   * first, lastPlayed 39th); getAllColumnProperties hands out this array itself, not a copy.
   */
  public static final b_2[] ALL_COLUMN_PROPERTIES;
  
  /**
   * Converter for every Date column (created, updated, lastPlayed). The constructor takes it from
   * the holder and casts it, and the static property resolvers reach it through FlowManager's
   * registered adapter.
   */
  private final d_2 global_typeConverterDateConverter;
  
  /**
   * Created once for each table instance and used for audioCodecs in both directions: getDBValue
   * when binding and getModelValue when loading.
   */
  private final Asset.StringListConverter typeConverterStringListConverter = new Asset.StringListConverter();
  
  /**
   * Handles subtitleTracks the same way, turning the list into a String for storage and back when
   * a row is loaded.
   */
  private final Asset.SubtitleListConverter typeConverterSubtitleListConverter = new Asset.SubtitleListConverter();
  
  static {
    id = new LongProperty(Asset.class, "id");
    manifest = new f_2<>(Asset.class, "manifest");
    name = new f_2<>(Asset.class, "name");
    project = new f_2<>(Asset.class, "project");
    notes = new f_2<>(Asset.class, "notes");
    // The resolver does not capture a converter. On each call it looks up the adapter registered
    // for modelClass, casts it to Asset_Table and returns its date converter, so that adapter has
    // to be an Asset_Table instance.
    created = new g_2<>(Asset.class, "created", true, new g_2.a_2() {
          public c.g.a.a.b.f_2 getTypeConverter(Class<?> modelClass) {
            return ((Asset_Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
          }
        });
    updated = new g_2<>(Asset.class, "updated", true, new g_2.a_2() {
          public c.g.a.a.b.f_2 getTypeConverter(Class<?> modelClass) {
            return ((Asset_Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
          }
        });
    drmEnvironment = new f_2<>(Asset.class, "drmEnvironment");
    merchant = new f_2<>(Asset.class, "merchant");
    assetId = new f_2<>(Asset.class, "assetId");
    variantId = new f_2<>(Asset.class, "variantId");
    userId = new f_2<>(Asset.class, "userId");
    sessionId = new f_2<>(Asset.class, "sessionId");
    authToken = new f_2<>(Asset.class, "authToken");
    customPlayreadyUrl = new f_2<>(Asset.class, "customPlayreadyUrl");
    customWidevineUrl = new f_2<>(Asset.class, "customWidevineUrl");
    customOmaUrl = new f_2<>(Asset.class, "customOmaUrl");
    contentType = new f_2<>(Asset.class, "contentType");
    live = new f_2<>(Asset.class, "live");
    fariplay = new f_2<>(Asset.class, "fariplay");
    threesixty = new f_2<>(Asset.class, "threesixty");
    drmtodayOnboard = new f_2<>(Asset.class, "drmtodayOnboard");
    disableTypeDetection = new f_2<>(Asset.class, "disableTypeDetection");
    extra = new f_2<>(Asset.class, "extra");
    thumb = new f_2<>(Asset.class, "thumb");
    poster = new f_2<>(Asset.class, "poster");
    subtitles = new f_2<>(Asset.class, "subtitles");
    multiAudio = new f_2<>(Asset.class, "multiAudio");
    byline = new f_2<>(Asset.class, "byline");
    codec = new f_2<>(Asset.class, "codec");
    // Same lookup pattern as the date columns, but it returns the instance's StringListConverter;
    // subtitleTracks below returns the SubtitleListConverter.
    audioCodecs = new g_2<>(Asset.class, "audioCodecs", true, new g_2.a_2() {
          public c.g.a.a.b.f_2 getTypeConverter(Class<?> modelClass) {
            return ((Asset_Table)FlowManager.getInstanceAdapter(modelClass)).typeConverterStringListConverter;
          }
        });
    subtitleTracks = new g_2<>(Asset.class, "subtitleTracks", true, new g_2.a_2() {
          public c.g.a.a.b.f_2 getTypeConverter(Class<?> modelClass) {
            return ((Asset_Table)FlowManager.getInstanceAdapter(modelClass)).typeConverterSubtitleListConverter;
          }
        });
    hoster = new f_2<>(Asset.class, "hoster");
    customHoster = new f_2<>(Asset.class, "customHoster");
    issueLinks = new f_2<>(Asset.class, "issueLinks");
    customer = new f_2<>(Asset.class, "customer");
    metaData = new f_2<>(Asset.class, "metaData");
    playCount = new LongProperty(Asset.class, "playCount");
    lastPlayed = new g_2<>(Asset.class, "lastPlayed", true, new g_2.a_2() {
          public c.g.a.a.b.f_2 getTypeConverter(Class<?> modelClass) {
            return ((Asset_Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
          }
        });
    // Array order must match the bind offsets; for example `live` is the 19th entry and
    // bindToInsertStatement puts it at start + 19.
    ALL_COLUMN_PROPERTIES = new b_2[] { 
        id, manifest, name, project, notes, created, updated, drmEnvironment, merchant, assetId, 
        variantId, userId, sessionId, authToken, customPlayreadyUrl, customWidevineUrl, customOmaUrl, contentType, live, fariplay, 
        threesixty, drmtodayOnboard, disableTypeDetection, extra, thumb, poster, subtitles, multiAudio, byline, codec, 
        audioCodecs, subtitleTracks, hoster, customHoster, issueLinks, customer, metaData, playCount, lastPlayed };
  }
  
  /**
   * Only the date converter comes from the holder, looked up by Date.class; the two list
   * converters are already created by their field initializers when this runs.
   */
  public Asset_Table(com.raizlabs.android.dbflow.config.d_2 holder, com.raizlabs.android.dbflow.config.c_2 definition) {
    super(definition);
    this.global_typeConverterDateConverter = (d_2)holder.getTypeConverterForClass(Date.class);
  }
  
  /**
   * Uses one-based indexes offset by start, so with start 0 the id goes to index 1 and lastPlayed
   * to 39, matching the 39 placeholders of the INSERT query. With start 10, manifest would go to
   * index 12.
   */
  public final void bindToInsertStatement(c.g.a.a.f.b.f_2 statement, Asset asset, int start) {
    // id is a primitive long, so it needs no null check and is passed as is, and an unset id goes
    // in as 0.
    statement.a(start + 1, asset.id);
    // Each nullable String column uses one of two calls: the value form when the field is set, and
    // the index-only form when it is null, so its placeholder position is still addressed.
    if (asset.manifest != null) {
      statement.a(start + 2, asset.manifest);
    } else {
      statement.a(start + 2);
    } 
    if (asset.name != null) {
      statement.a(start + 3, asset.name);
    } else {
      statement.a(start + 3);
    } 
    if (asset.project != null) {
      statement.a(start + 4, asset.project);
    } else {
      statement.a(start + 4);
    } 
    if (asset.notes != null) {
      statement.a(start + 5, asset.notes);
    } else {
      statement.a(start + 5);
    } 
    // Date columns take two steps. The Date goes through the converter only when it is non-null,
    // and the converted Long is checked again, because the converter can itself return null.
    Long createdValue;
    if (asset.created != null) {
      createdValue = this.global_typeConverterDateConverter.getDBValue(asset.created);
    } else {
      createdValue = null;
    } 
    if (createdValue != null) {
      statement.a(start + 6, createdValue.longValue());
    } else {
      statement.a(start + 6);
    } 
    Long updatedValue;
    if (asset.updated != null) {
      updatedValue = this.global_typeConverterDateConverter.getDBValue(asset.updated);
    } else {
      updatedValue = null;
    } 
    if (updatedValue != null) {
      statement.a(start + 7, updatedValue.longValue());
    } else {
      statement.a(start + 7);
    } 
    if (asset.drmEnvironment != null) {
      statement.a(start + 8, asset.drmEnvironment);
    } else {
      statement.a(start + 8);
    } 
    if (asset.merchant != null) {
      statement.a(start + 9, asset.merchant);
    } else {
      statement.a(start + 9);
    } 
    if (asset.assetId != null) {
      statement.a(start + 10, asset.assetId);
    } else {
      statement.a(start + 10);
    } 
    if (asset.variantId != null) {
      statement.a(start + 11, asset.variantId);
    } else {
      statement.a(start + 11);
    } 
    if (asset.userId != null) {
      statement.a(start + 12, asset.userId);
    } else {
      statement.a(start + 12);
    } 
    if (asset.sessionId != null) {
      statement.a(start + 13, asset.sessionId);
    } else {
      statement.a(start + 13);
    } 
    if (asset.authToken != null) {
      statement.a(start + 14, asset.authToken);
    } else {
      statement.a(start + 14);
    } 
    if (asset.customPlayreadyUrl != null) {
      statement.a(start + 15, asset.customPlayreadyUrl);
    } else {
      statement.a(start + 15);
    } 
    if (asset.customWidevineUrl != null) {
      statement.a(start + 16, asset.customWidevineUrl);
    } else {
      statement.a(start + 16);
    } 
    if (asset.customOmaUrl != null) {
      statement.a(start + 17, asset.customOmaUrl);
    } else {
      statement.a(start + 17);
    } 
    if (asset.contentType != null) {
      statement.a(start + 18, asset.contentType);
    } else {
      statement.a(start + 18);
    } 
    // Booleans are written as the long 1 or 0; loadFromCursor reads back true only for exactly 1.
    statement.a(start + 19, asset.live ? 1L : 0L);
    statement.a(start + 20, asset.fariplay ? 1L : 0L);
    statement.a(start + 21, asset.threesixty ? 1L : 0L);
    statement.a(start + 22, asset.drmtodayOnboard ? 1L : 0L);
    statement.a(start + 23, asset.disableTypeDetection ? 1L : 0L);
    if (asset.extra != null) {
      statement.a(start + 24, asset.extra);
    } else {
      statement.a(start + 24);
    } 
    if (asset.thumb != null) {
      statement.a(start + 25, asset.thumb);
    } else {
      statement.a(start + 25);
    } 
    if (asset.poster != null) {
      statement.a(start + 26, asset.poster);
    } else {
      statement.a(start + 26);
    } 
    statement.a(start + 27, asset.subtitles ? 1L : 0L);
    statement.a(start + 28, asset.multiAudio ? 1L : 0L);
    if (asset.byline != null) {
      statement.a(start + 29, asset.byline);
    } else {
      statement.a(start + 29);
    } 
    if (asset.codec != null) {
      statement.a(start + 30, asset.codec);
    } else {
      statement.a(start + 30);
    } 
    // A null list skips the converter entirely; a non-null list becomes a String through
    // StringListConverter before the null check that picks which call binds it.
    String audioCodecsValue;
    if (asset.audioCodecs != null) {
      audioCodecsValue = this.typeConverterStringListConverter.getDBValue(asset.audioCodecs);
    } else {
      audioCodecsValue = null;
    } 
    if (audioCodecsValue != null) {
      statement.a(start + 31, audioCodecsValue);
    } else {
      statement.a(start + 31);
    } 
    // Same flow as audioCodecs, with the null default set at declaration instead of in an else
    // branch.
    String subtitleTracksValue = null;
    if (asset.subtitleTracks != null)
      subtitleTracksValue = this.typeConverterSubtitleListConverter.getDBValue(asset.subtitleTracks); 
    if (subtitleTracksValue != null) {
      statement.a(start + 32, subtitleTracksValue);
    } else {
      statement.a(start + 32);
    } 
    if (asset.hoster != null) {
      statement.a(start + 33, asset.hoster);
    } else {
      statement.a(start + 33);
    } 
    if (asset.customHoster != null) {
      statement.a(start + 34, asset.customHoster);
    } else {
      statement.a(start + 34);
    } 
    if (asset.issueLinks != null) {
      statement.a(start + 35, asset.issueLinks);
    } else {
      statement.a(start + 35);
    } 
    if (asset.customer != null) {
      statement.a(start + 36, asset.customer);
    } else {
      statement.a(start + 36);
    } 
    if (asset.metaData != null) {
      statement.a(start + 37, asset.metaData);
    } else {
      statement.a(start + 37);
    } 
    // playCount is a primitive long like id, so it is always passed as a number and never takes
    // the index-only form.
    statement.a(start + 38, asset.playCount);
    Long lastPlayedValue;
    if (asset.lastPlayed != null) {
      lastPlayedValue = this.global_typeConverterDateConverter.getDBValue(asset.lastPlayed);
    } else {
      lastPlayedValue = null;
    } 
    // The last position, start + 39; any new column has to be added after it here and in both
    // INSERT queries, the creation query, ALL_COLUMN_PROPERTIES, getProperty and loadFromCursor.
    if (lastPlayedValue != null) {
      statement.a(start + 39, lastPlayedValue.longValue());
    } else {
      statement.a(start + 39);
    } 
  }
  
  /**
   * Fills ContentValues for the same 39 columns. The keys are backtick-quoted column names, and
   * null fields are put as explicit nulls rather than left out.
   */
  public final void bindToInsertValues(ContentValues values, Asset asset) {
    // id goes in boxed as a Long and is never null, so the key is always present, with 0 for an
    // unset id.
    values.put("`id`", Long.valueOf(asset.id));
    values.put("`manifest`", asset.manifest);
    values.put("`name`", asset.name);
    values.put("`project`", asset.project);
    values.put("`notes`", asset.notes);
    // As in the statement path, the converter runs only for a non-null Date, and a null result is
    // stored as it is.
    Long createdValue;
    if (asset.created != null) {
      createdValue = this.global_typeConverterDateConverter.getDBValue(asset.created);
    } else {
      createdValue = null;
    } 
    values.put("`created`", createdValue);
    Long updatedValue;
    if (asset.updated != null) {
      updatedValue = this.global_typeConverterDateConverter.getDBValue(asset.updated);
    } else {
      updatedValue = null;
    } 
    values.put("`updated`", updatedValue);
    values.put("`drmEnvironment`", asset.drmEnvironment);
    values.put("`merchant`", asset.merchant);
    values.put("`assetId`", asset.assetId);
    values.put("`variantId`", asset.variantId);
    values.put("`userId`", asset.userId);
    values.put("`sessionId`", asset.sessionId);
    values.put("`authToken`", asset.authToken);
    values.put("`customPlayreadyUrl`", asset.customPlayreadyUrl);
    values.put("`customWidevineUrl`", asset.customWidevineUrl);
    values.put("`customOmaUrl`", asset.customOmaUrl);
    values.put("`contentType`", asset.contentType);
    // In this path booleans go in as the Integer 1 or 0, while bindToInsertStatement passes long
    // values.
    values.put("`live`", Integer.valueOf(asset.live ? 1 : 0));
    values.put("`fariplay`", Integer.valueOf(asset.fariplay ? 1 : 0));
    values.put("`threesixty`", Integer.valueOf(asset.threesixty ? 1 : 0));
    values.put("`drmtodayOnboard`", Integer.valueOf(asset.drmtodayOnboard ? 1 : 0));
    values.put("`disableTypeDetection`", Integer.valueOf(asset.disableTypeDetection ? 1 : 0));
    values.put("`extra`", asset.extra);
    values.put("`thumb`", asset.thumb);
    values.put("`poster`", asset.poster);
    values.put("`subtitles`", Integer.valueOf(asset.subtitles ? 1 : 0));
    values.put("`multiAudio`", Integer.valueOf(asset.multiAudio ? 1 : 0));
    values.put("`byline`", asset.byline);
    values.put("`codec`", asset.codec);
    // The list is turned into a String only when present; otherwise the column gets a null entry.
    String audioCodecsValue;
    if (asset.audioCodecs != null) {
      audioCodecsValue = this.typeConverterStringListConverter.getDBValue(asset.audioCodecs);
    } else {
      audioCodecsValue = null;
    } 
    values.put("`audioCodecs`", audioCodecsValue);
    String subtitleTracksValue = null;
    if (asset.subtitleTracks != null)
      subtitleTracksValue = this.typeConverterSubtitleListConverter.getDBValue(asset.subtitleTracks); 
    values.put("`subtitleTracks`", subtitleTracksValue);
    values.put("`hoster`", asset.hoster);
    values.put("`customHoster`", asset.customHoster);
    values.put("`issueLinks`", asset.issueLinks);
    values.put("`customer`", asset.customer);
    values.put("`metaData`", asset.metaData);
    // playCount is boxed the same way as id and always has a value.
    values.put("`playCount`", Long.valueOf(asset.playCount));
    Long lastPlayedValue;
    if (asset.lastPlayed != null) {
      lastPlayedValue = this.global_typeConverterDateConverter.getDBValue(asset.lastPlayed);
    } else {
      lastPlayedValue = null;
    } 
    values.put("`lastPlayed`", lastPlayedValue);
  }
  
  /**
   * Binds the full row at index 1 by reusing the insert binding with a zero offset, so the two
   * share the 39-position layout.
   */
  public final void bindToStatement(c.g.a.a.f.b.f_2 statement, Asset asset) {
    bindToInsertStatement(statement, asset, 0);
  }
  
  /**
   * Counts rows whose id equals asset.id through a SELECT COUNT query run on the given wrapper;
   * the result depends only on the primary key, not on the other fields.
   */
  public final boolean exists(Asset asset, c.g.a.a.f.b.g_2 wrapper) {
    return SQLite.selectCountOf().from(Asset.class).where(new p[] { getPrimaryConditionClause(asset) }).hasData(wrapper);
  }
  
  /**
   * Returns the shared static array, so changing its elements would affect every caller.
   */
  public final b_2[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }
  
  /**
   * Text identical to getInsertStatementQuery; both name the columns in binding order and have
   * exactly 39 placeholders.
   */
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Asset`(`id`,`manifest`,`name`,`project`,`notes`,`created`,`updated`,`drmEnvironment`,`merchant`,`assetId`,`variantId`,`userId`,`sessionId`,`authToken`,`customPlayreadyUrl`,`customWidevineUrl`,`customOmaUrl`,`contentType`,`live`,`fariplay`,`threesixty`,`drmtodayOnboard`,`disableTypeDetection`,`extra`,`thumb`,`poster`,`subtitles`,`multiAudio`,`byline`,`codec`,`audioCodecs`,`subtitleTracks`,`hoster`,`customHoster`,`issueLinks`,`customer`,`metaData`,`playCount`,`lastPlayed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }
  
  /**
   * Declares `id` as the primary key and uses IF NOT EXISTS so repeated creation leaves an
   * existing table alone. Booleans are INTEGER columns, and the Date and list columns are declared
   * as TEXT.
   */
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `Asset`(`id` INTEGER,`manifest` TEXT,`name` TEXT,`project` TEXT,`notes` TEXT,`created` TEXT,`updated` TEXT,`drmEnvironment` TEXT,`merchant` TEXT,`assetId` TEXT,`variantId` TEXT,`userId` TEXT,`sessionId` TEXT,`authToken` TEXT,`customPlayreadyUrl` TEXT,`customWidevineUrl` TEXT,`customOmaUrl` TEXT,`contentType` TEXT,`live` INTEGER,`fariplay` INTEGER,`threesixty` INTEGER,`drmtodayOnboard` INTEGER,`disableTypeDetection` INTEGER,`extra` TEXT,`thumb` TEXT,`poster` TEXT,`subtitles` INTEGER,`multiAudio` INTEGER,`byline` TEXT,`codec` TEXT,`audioCodecs` TEXT,`subtitleTracks` TEXT,`hoster` TEXT,`customHoster` TEXT,`issueLinks` TEXT,`customer` TEXT,`metaData` TEXT,`playCount` INTEGER,`lastPlayed` TEXT, PRIMARY KEY(`id`));";
  }
  
  /**
   * Must stay in step with the binding offsets: the n-th column here receives the value at start +
   * n.
   */
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Asset`(`id`,`manifest`,`name`,`project`,`notes`,`created`,`updated`,`drmEnvironment`,`merchant`,`assetId`,`variantId`,`userId`,`sessionId`,`authToken`,`customPlayreadyUrl`,`customWidevineUrl`,`customOmaUrl`,`contentType`,`live`,`fariplay`,`threesixty`,`drmtodayOnboard`,`disableTypeDetection`,`extra`,`thumb`,`poster`,`subtitles`,`multiAudio`,`byline`,`codec`,`audioCodecs`,`subtitleTracks`,`hoster`,`customHoster`,`issueLinks`,`customer`,`metaData`,`playCount`,`lastPlayed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }
  
  public final Class<Asset> getModelClass() {
    return Asset.class;
  }
  
  /**
   * Builds a condition group holding the single test id = asset.id; exists relies on it, and it is
   * the only key used to match a row.
   */
  public final c.g.a.a.e.a.f_2 getPrimaryConditionClause(Asset asset) {
    c.g.a.a.e.a.f_2 clause = c.g.a.a.e.a.f_2.k();
    clause.a(id.eq(asset.id));
    return clause;
  }
  
  /**
   * The name goes through e_2.d and the result is compared against the backtick-quoted column
   * names, so a name that does not match exactly falls through to the exception.
   */
  public final a_2 getProperty(String columnName) {
    switch (e_2.d(columnName)) {
      case "`id`":
        return id;
      case "`manifest`":
        return manifest;
      case "`name`":
        return name;
      case "`project`":
        return project;
      case "`notes`":
        return notes;
      case "`created`":
        return created;
      case "`updated`":
        return updated;
      case "`drmEnvironment`":
        return drmEnvironment;
      case "`merchant`":
        return merchant;
      case "`assetId`":
        return assetId;
      case "`variantId`":
        return variantId;
      case "`userId`":
        return userId;
      case "`sessionId`":
        return sessionId;
      case "`authToken`":
        return authToken;
      case "`customPlayreadyUrl`":
        return customPlayreadyUrl;
      case "`customWidevineUrl`":
        return customWidevineUrl;
      case "`customOmaUrl`":
        return customOmaUrl;
      case "`contentType`":
        return contentType;
      case "`live`":
        return live;
      case "`fariplay`":
        return fariplay;
      case "`threesixty`":
        return threesixty;
      case "`drmtodayOnboard`":
        return drmtodayOnboard;
      case "`disableTypeDetection`":
        return disableTypeDetection;
      case "`extra`":
        return extra;
      case "`thumb`":
        return thumb;
      case "`poster`":
        return poster;
      case "`subtitles`":
        return subtitles;
      case "`multiAudio`":
        return multiAudio;
      case "`byline`":
        return byline;
      case "`codec`":
        return codec;
      case "`audioCodecs`":
        return audioCodecs;
      case "`subtitleTracks`":
        return subtitleTracks;
      case "`hoster`":
        return hoster;
      case "`customHoster`":
        return customHoster;
      case "`issueLinks`":
        return issueLinks;
      case "`customer`":
        return customer;
      case "`metaData`":
        return metaData;
      case "`playCount`":
        return playCount;
      case "`lastPlayed`":
        return lastPlayed;
      // Any name that is not one of the 39 columns fails at once instead of returning null.
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    } 
  }
  
  /**
   * Backtick-quoted like the table name in the generated SQL.
   */
  public final String getTableName() {
    return "`Asset`";
  }
  
  /**
   * Reads each column by its unquoted name. A column missing from the cursor (index -1) and an SQL
   * NULL lead to the same default: null for Strings, 0 for longs, false for booleans, and the
   * converter's result for null on Date and list fields. So a partial projection still sets every
   * field.
   */
  public final void loadFromCursor(Cursor cursor, Asset asset) {
    // Scratch holder reused by each boolean column; it is reset to false before every read, so a
    // value never carries over from the previous column.
    boolean value = false;
    // A missing or NULL id leaves 0, the same value an unset primitive id has.
    int i = cursor.getColumnIndex("id");
    if (i != -1 && !cursor.isNull(i)) {
      asset.id = cursor.getLong(i);
    } else {
      asset.id = 0L;
    } 
    i = cursor.getColumnIndex("manifest");
    if (i != -1 && !cursor.isNull(i)) {
      asset.manifest = cursor.getString(i);
    } else {
      asset.manifest = null;
    } 
    i = cursor.getColumnIndex("name");
    if (i != -1 && !cursor.isNull(i)) {
      asset.name = cursor.getString(i);
    } else {
      asset.name = null;
    } 
    i = cursor.getColumnIndex("project");
    if (i != -1 && !cursor.isNull(i)) {
      asset.project = cursor.getString(i);
    } else {
      asset.project = null;
    } 
    i = cursor.getColumnIndex("notes");
    if (i != -1 && !cursor.isNull(i)) {
      asset.notes = cursor.getString(i);
    } else {
      asset.notes = null;
    } 
    // A stored value is read as a long and boxed before conversion. When the value is absent, the
    // converter gets null rather than the field being set directly, so whatever it returns for
    // null becomes the Date.
    i = cursor.getColumnIndex("created");
    if (i != -1 && !cursor.isNull(i)) {
      asset.created = this.global_typeConverterDateConverter.getModelValue(Long.valueOf(cursor.getLong(i)));
    } else {
      asset.created = this.global_typeConverterDateConverter.getModelValue(null);
    } 
    i = cursor.getColumnIndex("updated");
    if (i != -1 && !cursor.isNull(i)) {
      asset.updated = this.global_typeConverterDateConverter.getModelValue(Long.valueOf(cursor.getLong(i)));
    } else {
      asset.updated = this.global_typeConverterDateConverter.getModelValue(null);
    } 
    i = cursor.getColumnIndex("drmEnvironment");
    if (i != -1 && !cursor.isNull(i)) {
      asset.drmEnvironment = cursor.getString(i);
    } else {
      asset.drmEnvironment = null;
    } 
    i = cursor.getColumnIndex("merchant");
    if (i != -1 && !cursor.isNull(i)) {
      asset.merchant = cursor.getString(i);
    } else {
      asset.merchant = null;
    } 
    i = cursor.getColumnIndex("assetId");
    if (i != -1 && !cursor.isNull(i)) {
      asset.assetId = cursor.getString(i);
    } else {
      asset.assetId = null;
    } 
    i = cursor.getColumnIndex("variantId");
    if (i != -1 && !cursor.isNull(i)) {
      asset.variantId = cursor.getString(i);
    } else {
      asset.variantId = null;
    } 
    i = cursor.getColumnIndex("userId");
    if (i != -1 && !cursor.isNull(i)) {
      asset.userId = cursor.getString(i);
    } else {
      asset.userId = null;
    } 
    i = cursor.getColumnIndex("sessionId");
    if (i != -1 && !cursor.isNull(i)) {
      asset.sessionId = cursor.getString(i);
    } else {
      asset.sessionId = null;
    } 
    i = cursor.getColumnIndex("authToken");
    if (i != -1 && !cursor.isNull(i)) {
      asset.authToken = cursor.getString(i);
    } else {
      asset.authToken = null;
    } 
    i = cursor.getColumnIndex("customPlayreadyUrl");
    if (i != -1 && !cursor.isNull(i)) {
      asset.customPlayreadyUrl = cursor.getString(i);
    } else {
      asset.customPlayreadyUrl = null;
    } 
    i = cursor.getColumnIndex("customWidevineUrl");
    if (i != -1 && !cursor.isNull(i)) {
      asset.customWidevineUrl = cursor.getString(i);
    } else {
      asset.customWidevineUrl = null;
    } 
    i = cursor.getColumnIndex("customOmaUrl");
    if (i != -1 && !cursor.isNull(i)) {
      asset.customOmaUrl = cursor.getString(i);
    } else {
      asset.customOmaUrl = null;
    } 
    i = cursor.getColumnIndex("contentType");
    if (i != -1 && !cursor.isNull(i)) {
      asset.contentType = cursor.getString(i);
    } else {
      asset.contentType = null;
    } 
    // Only an integer of exactly 1 gives true; 0, 2 or -1 all give false, which matches the 1/0
    // written by both binding paths.
    i = cursor.getColumnIndex("live");
    if (i != -1 && !cursor.isNull(i)) {
      value = false;
      if (cursor.getInt(i) == 1)
        value = true; 
      asset.live = value;
    } else {
      asset.live = false;
    } 
    i = cursor.getColumnIndex("fariplay");
    if (i != -1 && !cursor.isNull(i)) {
      value = false;
      if (cursor.getInt(i) == 1)
        value = true; 
      asset.fariplay = value;
    } else {
      asset.fariplay = false;
    } 
    i = cursor.getColumnIndex("threesixty");
    if (i != -1 && !cursor.isNull(i)) {
      value = false;
      if (cursor.getInt(i) == 1)
        value = true; 
      asset.threesixty = value;
    } else {
      asset.threesixty = false;
    } 
    i = cursor.getColumnIndex("drmtodayOnboard");
    if (i != -1 && !cursor.isNull(i)) {
      value = false;
      if (cursor.getInt(i) == 1)
        value = true; 
      asset.drmtodayOnboard = value;
    } else {
      asset.drmtodayOnboard = false;
    } 
    i = cursor.getColumnIndex("disableTypeDetection");
    if (i != -1 && !cursor.isNull(i)) {
      value = false;
      if (cursor.getInt(i) == 1)
        value = true; 
      asset.disableTypeDetection = value;
    } else {
      asset.disableTypeDetection = false;
    } 
    i = cursor.getColumnIndex("extra");
    if (i != -1 && !cursor.isNull(i)) {
      asset.extra = cursor.getString(i);
    } else {
      asset.extra = null;
    } 
    i = cursor.getColumnIndex("thumb");
    if (i != -1 && !cursor.isNull(i)) {
      asset.thumb = cursor.getString(i);
    } else {
      asset.thumb = null;
    } 
    i = cursor.getColumnIndex("poster");
    if (i != -1 && !cursor.isNull(i)) {
      asset.poster = cursor.getString(i);
    } else {
      asset.poster = null;
    } 
    i = cursor.getColumnIndex("subtitles");
    if (i != -1 && !cursor.isNull(i)) {
      value = false;
      if (cursor.getInt(i) == 1)
        value = true; 
      asset.subtitles = value;
    } else {
      asset.subtitles = false;
    } 
    i = cursor.getColumnIndex("multiAudio");
    if (i != -1 && !cursor.isNull(i)) {
      value = false;
      if (cursor.getInt(i) == 1)
        value = true; 
      asset.multiAudio = value;
    } else {
      asset.multiAudio = false;
    } 
    i = cursor.getColumnIndex("byline");
    if (i != -1 && !cursor.isNull(i)) {
      asset.byline = cursor.getString(i);
    } else {
      asset.byline = null;
    } 
    i = cursor.getColumnIndex("codec");
    if (i != -1 && !cursor.isNull(i)) {
      asset.codec = cursor.getString(i);
    } else {
      asset.codec = null;
    } 
    // The stored String is handed to StringListConverter; for an absent value the converter
    // receives null, so the field can be an empty or a null list, depending on that converter.
    i = cursor.getColumnIndex("audioCodecs");
    if (i != -1 && !cursor.isNull(i)) {
      asset.audioCodecs = this.typeConverterStringListConverter.getModelValue(cursor.getString(i));
    } else {
      asset.audioCodecs = this.typeConverterStringListConverter.getModelValue(null);
    } 
    i = cursor.getColumnIndex("subtitleTracks");
    if (i != -1 && !cursor.isNull(i)) {
      asset.subtitleTracks = this.typeConverterSubtitleListConverter.getModelValue(cursor.getString(i));
    } else {
      asset.subtitleTracks = this.typeConverterSubtitleListConverter.getModelValue(null);
    } 
    i = cursor.getColumnIndex("hoster");
    if (i != -1 && !cursor.isNull(i)) {
      asset.hoster = cursor.getString(i);
    } else {
      asset.hoster = null;
    } 
    i = cursor.getColumnIndex("customHoster");
    if (i != -1 && !cursor.isNull(i)) {
      asset.customHoster = cursor.getString(i);
    } else {
      asset.customHoster = null;
    } 
    i = cursor.getColumnIndex("issueLinks");
    if (i != -1 && !cursor.isNull(i)) {
      asset.issueLinks = cursor.getString(i);
    } else {
      asset.issueLinks = null;
    } 
    i = cursor.getColumnIndex("customer");
    if (i != -1 && !cursor.isNull(i)) {
      asset.customer = cursor.getString(i);
    } else {
      asset.customer = null;
    } 
    i = cursor.getColumnIndex("metaData");
    if (i != -1 && !cursor.isNull(i)) {
      asset.metaData = cursor.getString(i);
    } else {
      asset.metaData = null;
    } 
    // A NULL or missing playCount becomes 0.
    i = cursor.getColumnIndex("playCount");
    if (i != -1 && !cursor.isNull(i)) {
      asset.playCount = cursor.getLong(i);
    } else {
      asset.playCount = 0L;
    } 
    i = cursor.getColumnIndex("lastPlayed");
    if (i != -1 && !cursor.isNull(i)) {
      asset.lastPlayed = this.global_typeConverterDateConverter.getModelValue(Long.valueOf(cursor.getLong(i)));
    } else {
      asset.lastPlayed = this.global_typeConverterDateConverter.getModelValue(null);
    } 
  }
  
  /**
   * Returns a new Asset built with its no-argument constructor; loadFromCursor then sets every
   * field from the row.
   */
  public final Asset newInstance() {
    return new Asset();
  }
}

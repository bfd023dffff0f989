/*
 * Stores alarm panels in a local SQLite database and exposes one method per read or update that
 * the rest of the app calls by panel name or panel phone. Every panel gets a row in the panel
 * table, and panels of type 1 also get a settings row in maxkinpanel, linked by panelname equal to
 * panel_name. insertPanel and deletePanel keep those two rows in step. Each method opens the
 * database, runs one statement or query, and closes it before returning. No connection stays open
 * between calls.
 */
package com.norrito.tantos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class AccountDb extends SQLiteOpenHelper {

	/**
	 * Schema for database version 1. The panel table has no unique constraint on panel_name or
	 * panel_phone, so lookups by either of them return the first matching row. The maxkinpanel
	 * table holds eight phone columns and eight zone-name columns, all nullable.
	 */
	private static final String NAME="tantosds.db",
			CREATE_PANEL="CREATE TABLE IF NOT EXISTS panel (_id INTEGER PRIMARY KEY AUTOINCREMENT,panel_name VARCHAR(30),paneltype_id INTEGER NOT NULL,panel_phone VARCHAR(20),password VARCHAR(10),status INTEGER);",
			CREATE_MAXKIN_PANEL="CREATE TABLE IF NOT EXISTS maxkinpanel (_id INTEGER PRIMARY KEY AUTOINCREMENT,panelname VARCHAR(30),admin_phone VARCHAR(20),alarmtype INTEGER,wiredsensor INTEGER,keyfobsms INTEGER,localsiren INTEGER,smsphoneone VARCHAR(20),smsphonetwo VARCHAR(20),smsphonethree VARCHAR(20),phoneone VARCHAR(20),phonetwo VARCHAR(20),phonethree VARCHAR(20),phonefour VARCHAR(20),phonefive VARCHAR(20),zoneone VARCHAR(20),zonetwo VARCHAR(20),zonethree VARCHAR(20),zonefour VARCHAR(20),zonefive VARCHAR(20),zonesix VARCHAR(20),zoneseven VARCHAR(20),zoneeight VARCHAR(20));";
	
	/**
	 * Shared instance handed out by getInstance. The public constructor can still create separate
	 * helpers on the same file.
	 */
	public static AccountDb instance=null;
	
	public AccountDb(Context context){
		super(context,NAME,null,1);
	}
	
	/**
	 * Creates the helper lazily on first call. It uses the application context so the cached
	 * instance does not keep a reference to the caller's Activity.
	 */
	public static AccountDb getInstance(Context context){
		if(instance==null){
			instance=new AccountDb(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Returns 1 if at least one panel row has this name and 0 otherwise, so duplicate names also
	 * give 1. String.valueOf turns a null name into the text "null", which is then matched
	 * literally.
	 */
	public int panelExists(String panelName){
		int rows=0;
		String query="SELECT panel_name FROM panel WHERE panel_name=?;";
		SQLiteDatabase db=getReadableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelName)});
		rows=cursor.getCount();
		cursor.close();
		db.close();
		if(rows>0){
			return 1;
		}else{
			return 0;
		}		
		
	}
	
	/**
	 * Returns every panel_name in whatever order SQLite yields without ORDER BY. The list is empty
	 * when the table has no rows.
	 */
	public List<String> getPanelNames(){
		List<String> panelNames=new ArrayList<String>();
		String query="SELECT panel_name FROM panel;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,null);
		while(cursor!=null && cursor.moveToNext()){
			panelNames.add(cursor.getString(cursor.getColumnIndex("panel_name")));
		}
		cursor.close();
		db.close();
		return panelNames;
	}
	
	/**
	 * The int status is concatenated straight into the SQL, and only the name is bound as a
	 * parameter. insertPanel creates rows with status 1.
	 */
	public void setPanelStatus(String panelName,int status){
		String query="UPDATE panel SET status="+status+" WHERE panel_name=?;";
		SQLiteDatabase db=getWritableDatabase();
		db.execSQL(query,new Object[]{String.valueOf(panelName)});
		db.close();			
	}
	
	/**
	 * Argument order is password first, then name, which is the reverse of most other setters
	 * here.
	 */
	public void setPanelPassword(String panelPassword,String panelName){
		String query="UPDATE panel SET password=? WHERE panel_name=?;";
		SQLiteDatabase db=getWritableDatabase();
		db.execSQL(query,new Object[]{String.valueOf(panelPassword),String.valueOf(panelName)});
		db.close();
	}
	
	/**
	 * Writes the panel row with status 1, then for paneltypeId 1 also creates its maxkinpanel row
	 * in the same open connection. No transaction wraps the two inserts. The settings row gets its
	 * four switches from static fields of CurAccSetActivity. The admin phone is stored both as
	 * admin_phone and as smsphoneone, so a new type-1 panel reads back from getSmsPhones as
	 * [adminPhone, null, null, null, null, null, null, null].
	 */
	public void insertPanel(String panelName,String panelPhone,int paneltypeId,String adminPhone,String panelPassword){
		String query="INSERT INTO panel(panel_name,paneltype_id,panel_phone,password,STATUS) VALUES (?,"+paneltypeId+",?,?,1);";
		SQLiteDatabase db=getWritableDatabase();
		db.execSQL(query,new Object[]{String.valueOf(panelName),String.valueOf(panelPhone),String.valueOf(panelPassword)});
		if(paneltypeId==1){
			query="INSERT INTO maxkinpanel(panelname,admin_phone,alarmtype,wiredsensor,keyfobsms,localsiren,smsphoneone) VALUES(?,?,"+CurAccSetActivity.alarmOnState+","+CurAccSetActivity.wiredOnState+","+CurAccSetActivity.keyfobOffState+","+CurAccSetActivity.localSirenOffState+",?);";
			db.execSQL(query,new Object[]{String.valueOf(panelName),String.valueOf(adminPhone),String.valueOf(adminPhone)});
		}
		db.close();
	}
	
	/**
	 * Needs at least eight entries and does nothing when given fewer. Indices 0 to 2 fill
	 * smsphoneone to smsphonethree, and indices 3 to 7 fill phoneone to phonefive. Any entries
	 * past index 7 are ignored. A null element is stored as the text "null" because of
	 * String.valueOf.
	 */
	public void setSmsPhones(List<String> smsPhones,String panelName){
		if(smsPhones.size()>=8){
			String query="UPDATE maxkinpanel SET smsphoneone=?,smsphonetwo=?,smsphonethree=?,phoneone=?,phonetwo=?,phonethree=?,phonefour=?,phonefive=? WHERE panelname=?;";
			Object[] args=new Object[]{String.valueOf(smsPhones.get(0)),String.valueOf(smsPhones.get(1)),
					String.valueOf(smsPhones.get(2)),String.valueOf(smsPhones.get(3)),String.valueOf(smsPhones.get(4)),
					String.valueOf(smsPhones.get(5)),String.valueOf(smsPhones.get(6)),
					String.valueOf(smsPhones.get(7)),String.valueOf(panelName)};
			SQLiteDatabase db=getWritableDatabase();
			db.execSQL(query,args);
			db.close();
		}
	}
	
	/**
	 * Same 1/0 result as panelExists, but matched on panel_phone.
	 */
	public int panelPhoneExists(String phoneNum){
		int rows=0;
		String query="SELECT panel_phone FROM panel WHERE panel_phone=?;";		
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(phoneNum)});
		rows=cursor.getCount();		
		cursor.close();
		db.close();
		if(rows>0){
			return 1;
		}else{
			return 0;
		}		
	}
	
	/**
	 * Only affects panels that have a maxkinpanel row. For other names the UPDATE matches nothing
	 * and returns silently.
	 */
	public void setLocalSiren(String panelName,int localSiren){
		String query="UPDATE maxkinpanel SET localsiren="+localSiren+" WHERE panelname=?;";
		SQLiteDatabase db=getWritableDatabase();
		db.execSQL(query,new Object[]{String.valueOf(panelName)});
		db.close();
	}
	
	/**
	 * Same rule as setSmsPhones: fewer than eight names leaves the row untouched. Element i goes
	 * to the i-th zone column, from zoneone to zoneeight.
	 */
	public void setZones(List<String> zones,String panelName){
		if(zones.size()>=8){
			String query="UPDATE maxkinpanel SET zoneone=?,zonetwo=?,zonethree=?,zonefour=?,zonefive=?,zonesix=?,zoneseven=?,zoneeight=? WHERE panelname=?;";
			Object[] args=new Object[]{String.valueOf(zones.get(0)),String.valueOf(zones.get(1)),
					String.valueOf(zones.get(2)),String.valueOf(zones.get(3)),String.valueOf(zones.get(4)),
					String.valueOf(zones.get(5)),String.valueOf(zones.get(6)),
					String.valueOf(zones.get(7)),String.valueOf(panelName)};
			SQLiteDatabase db=getWritableDatabase();
			db.execSQL(query,args);
			db.close();
		}
	}

	/**
	 * Returns the eight phones in the same slot order that setSmsPhones writes, so the two
	 * round-trip index for index. The list is empty when no maxkinpanel row exists. Individual
	 * entries can be null for columns never set.
	 */
	public List<String> getSmsPhones(String panelName){
		List<String> smsPhones=new ArrayList<String>();
		String query="SELECT smsphoneone,smsphonetwo,smsphonethree,phoneone,phonetwo,phonethree,phonefour,phonefive FROM maxkinpanel WHERE panelname=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelName)});
		if(cursor!=null && cursor.moveToFirst()){
			smsPhones.add(cursor.getString(cursor.getColumnIndex("smsphoneone")));
			smsPhones.add(cursor.getString(cursor.getColumnIndex("smsphonetwo")));
			smsPhones.add(cursor.getString(cursor.getColumnIndex("smsphonethree")));
			smsPhones.add(cursor.getString(cursor.getColumnIndex("phoneone")));
			smsPhones.add(cursor.getString(cursor.getColumnIndex("phonetwo")));
			smsPhones.add(cursor.getString(cursor.getColumnIndex("phonethree")));
			smsPhones.add(cursor.getString(cursor.getColumnIndex("phonefour")));
			smsPhones.add(cursor.getString(cursor.getColumnIndex("phonefive")));
		}
		cursor.close();
		db.close();
		return smsPhones;
	}
	
	/**
	 * The int is embedded in the SQL text. getKeyfobSms later maps any value outside 0 to 2 to 0.
	 */
	public void setKeyfobSms(String panelName,int keyfobSms){
		String query="UPDATE maxkinpanel SET keyfobsms="+keyfobSms+" WHERE panelname=?;";
		SQLiteDatabase db=getWritableDatabase();
		db.execSQL(query,new Object[]{String.valueOf(panelName)});
		db.close();
	}
	
	/**
	 * Mirror of setZones. It returns eight names in column order, or an empty list when the panel
	 * has no maxkinpanel row.
	 */
	public List<String> getZones(String panelName){
		List<String> zoneNames=new ArrayList<String>();
		String query="SELECT zoneone,zonetwo,zonethree,zonefour,zonefive,zonesix,zoneseven,zoneeight FROM maxkinpanel WHERE panelname=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelName)});
		if(cursor!=null && cursor.moveToFirst()){
			zoneNames.add(cursor.getString(cursor.getColumnIndex("zoneone")));
			zoneNames.add(cursor.getString(cursor.getColumnIndex("zonetwo")));
			zoneNames.add(cursor.getString(cursor.getColumnIndex("zonethree")));
			zoneNames.add(cursor.getString(cursor.getColumnIndex("zonefour")));
			zoneNames.add(cursor.getString(cursor.getColumnIndex("zonefive")));
			zoneNames.add(cursor.getString(cursor.getColumnIndex("zonesix")));
			zoneNames.add(cursor.getString(cursor.getColumnIndex("zoneseven")));
			zoneNames.add(cursor.getString(cursor.getColumnIndex("zoneeight")));
		}
		cursor.close();
		db.close();
		return zoneNames;
	}
	
	/**
	 * Like the other maxkinpanel setters, this has no effect for a name without a settings row.
	 */
	public void setWiredSensor(String panelName,int wiredSensor){
		String query="UPDATE maxkinpanel SET wiredsensor="+wiredSensor+" WHERE panelname=?;";
		SQLiteDatabase db=getWritableDatabase();
		db.execSQL(query,new Object[]{String.valueOf(panelName)});
		db.close();
	}
	
	/**
	 * The type must be read before the panel row is deleted. Afterwards getPaneltypeId would find
	 * no row, return -1, and the maxkinpanel row would be left behind. getPaneltypeId opens and
	 * closes its own connection, so it runs before this method opens one.
	 */
	public void deletePanel(String panelName){
		int paneltypeId=getPaneltypeId(panelName);
		String query="DELETE FROM panel WHERE panel_name=?;";
		SQLiteDatabase db=getWritableDatabase();
		db.execSQL(query,new Object[]{String.valueOf(panelName)});
		if(paneltypeId==1){
			query="DELETE FROM maxkinpanel WHERE panelname=?;";
			db.execSQL(query,new Object[]{String.valueOf(panelName)});
		}
		db.close();
	}
	
	/**
	 * Stored as given. The matching getter clamps out-of-range values when reading, not here.
	 */
	public void setAlarmType(String panelName,int alarmType){
		String query="UPDATE maxkinpanel SET alarmtype="+alarmType+" WHERE panelname=?;";
		SQLiteDatabase db=getWritableDatabase();
		db.execSQL(query,new Object[]{String.valueOf(panelName)});
		db.close();
	}
	
	/**
	 * Returns -1 when no panel has this name. That sentinel is what deletePanel relies on to skip
	 * the settings delete.
	 */
	public int getPaneltypeId(String panelName){
		int paneltypeId=-1;
		String query="SELECT paneltype_id FROM panel WHERE panel_name=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelName)});
		if(cursor!=null && cursor.moveToFirst()){
			paneltypeId=cursor.getInt(cursor.getColumnIndex("paneltype_id"));
		}
		cursor.close();
		db.close();
		return paneltypeId;	
	}
	
	/**
	 * Returns the name of the first panel row with this phone, or null when none matches.
	 */
	public String getPanelNameByPhone(String panelPhone){
		String panelName=null;
		String query="SELECT panel_name FROM panel WHERE panel_phone=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelPhone)});
		if(cursor!=null && cursor.moveToFirst()){
			panelName=cursor.getString(cursor.getColumnIndex("panel_name"));
		}
		cursor.close();
		db.close();
		return panelName;
	}
	
	/**
	 * Returns -1 when no panel has this phone.
	 */
	public int getPaneltypeIdByPhone(String panelPhone){
		int paneltypeId=-1;
		String query="SELECT paneltype_id FROM panel WHERE panel_phone=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelPhone)});
		if(cursor!=null && cursor.moveToFirst()){
			paneltypeId=cursor.getInt(cursor.getColumnIndex("paneltype_id"));
		}
		cursor.close();
		db.close();
		return paneltypeId;		
	}
	
	/**
	 * Returns -1 when the name is unknown. Unlike the maxkinpanel getters, it does no clamping.
	 */
	public int getPanelStatus(String panelName){
		int status=-1;
		String query="SELECT status FROM panel WHERE panel_name=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelName)});
		if(cursor!=null && cursor.moveToFirst()){
			status=cursor.getInt(cursor.getColumnIndex("status"));
		}
		cursor.close();
		db.close();
		return status;		
	}
	
	/**
	 * Starts at -1, so a missing row falls through the range check below. For example, no row
	 * gives -1 and then 0, and a stored 5 also gives 0.
	 */
	public int getLocalSiren(String panelName){
		int localSiren=-1;
		String query="SELECT localsiren FROM maxkinpanel WHERE panelname=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelName)});
		if(cursor!=null && cursor.moveToFirst()){
			localSiren=cursor.getInt(cursor.getColumnIndex("localsiren"));
		}
		cursor.close();
		db.close();
		//if there is no valid data, then return 0
		if(localSiren<0 || localSiren>2){
			localSiren=0;
		}
		return localSiren;		
	}
	
	/**
	 * Same pattern as getLocalSiren: only 0, 1 or 2 are returned, and a missing row or an
	 * out-of-range value becomes 0.
	 */
	public int getKeyfobSms(String panelName){
		int keyfobSms=-1;
		String query="SELECT keyfobsms FROM maxkinpanel WHERE panelname=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelName)});
		if(cursor!=null && cursor.moveToFirst()){
			keyfobSms=cursor.getInt(cursor.getColumnIndex("keyfobsms"));
		}
		cursor.close();
		db.close();
		//if there is no valid data, then return 0
		if(keyfobSms<0 || keyfobSms>2){
			keyfobSms=0;
		}
		return keyfobSms;		
	}
	
	/**
	 * Reads the value that setWiredSensor or insertPanel stored, clamped to the 0 to 2 range with
	 * 0 as the fallback.
	 */
	public int getWiredSensor(String panelName){
		int wiredSensor=-1;
		String query="SELECT wiredsensor FROM maxkinpanel WHERE panelname=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelName)});
		if(cursor!=null && cursor.moveToFirst()){
			wiredSensor=cursor.getInt(cursor.getColumnIndex("wiredsensor"));
		}
		cursor.close();
		db.close();
		//if there is no valid data, then return 0
		if(wiredSensor<0 || wiredSensor>2){
			wiredSensor=0;
		}
		return wiredSensor;		
	}
	
	/**
	 * Same clamping as the other switch getters, so callers never see -1 from this method even for
	 * an unknown panel.
	 */
	public int getAlarmType(String panelName){
		int alarmType=-1;
		String query="SELECT alarmtype FROM maxkinpanel WHERE panelname=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelName)});
		if(cursor!=null && cursor.moveToFirst()){
			alarmType=cursor.getInt(cursor.getColumnIndex("alarmtype"));
		}
		cursor.close();
		db.close();
		//if there is no valid data, then return 0
		if(alarmType<0 || alarmType>2){
			alarmType=0;
		}
		return alarmType;		
	}
	
	/**
	 * Returns null when no panel has this name, which is distinct from a row whose phone was
	 * stored as the text "null".
	 */
	public String getPanelPhone(String panelName){
		String panelPhone=null;
		String query="SELECT panel_phone FROM panel WHERE panel_name=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelName)});
		if(cursor!=null && cursor.moveToFirst()){
			panelPhone=cursor.getString(cursor.getColumnIndex("panel_phone"));			
		}
		cursor.close();
		db.close();
		return panelPhone;		
	}
	/**
	 * Returns the stored password text, or null when the panel is unknown.
	 */
	public String getPanelPassword(String panelName){
		String panelPassword=null;
		String query="SELECT password FROM panel WHERE panel_name=?;";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.rawQuery(query,new String[]{String.valueOf(panelName)});
		if(cursor!=null && cursor.moveToFirst()){
			panelPassword=cursor.getString(cursor.getColumnIndex("password"));			
		}
		cursor.close();
		db.close();
		return panelPassword;		
	}
	
	/**
	 * Runs only when the database file is first created. Both tables use IF NOT EXISTS, so running
	 * the statements again would not fail.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_PANEL);
		database.execSQL(CREATE_MAXKIN_PANEL);
	}

	/**
	 * Called by SQLiteOpenHelper only when the version passed to the constructor exceeds the
	 * stored one. With version 1 it is not reached.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {	
	}

}

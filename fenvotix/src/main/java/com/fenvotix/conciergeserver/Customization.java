/*
 * Serves, stores and applies per-user device customizations for the controller whose serial is
 * given. The /Custom path serves a page. The /Customize path reads a posted JSON document, applies
 * the settings of one user, and replies with the full JSON for the default user and every user in
 * the "Users" property. Instances are cached per user and serial, and each non-empty user links to
 * the default (empty-named) instance. Every getter falls back to that default when the user has no
 * value of its own. Ignore flags, pin codes and security questions are saved for a user only when
 * they differ from the default's, so later default changes keep reaching that user. All values
 * persist through CSProperties keys that begin with "<user>-<serial>-".
 */
package com.fenvotix.conciergeserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvotix.conciergeserver.vera.Base;
import com.fenvotix.conciergeserver.vera.MultiSwitch;
import com.fenvotix.conciergeserver.vera.PLEG;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.http.Path;
import org.simpleframework.http.Query;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.parse.PathParser;

/**
 * Instances are created only through Get, which caches one per user and serial.
 */
public class Customization
{
    // ********************************************************************
    // * Static implementation.
    // ********************************************************************
    
    private static String TAG = "Customization";
    /**
     * Keyed by user and serial joined with no separator, so user "bob" with serial "123" is stored
     * under "bob123"; the map is created lazily in Get.
     */
    private static Map<String, Customization> sCustomizationMap;
    /**
     * Maps each user identifier to the value sent as CustomUser.User; it is reloaded from the
     * "Users" property on every ReplyWithCustom and is null when that property is absent.
     */
    private static Map<String, String> sUserMap;

    /**
     * Entry in the ignore maps; ID repeats the full key it is stored under, and State is the flag
     * that overrides the default user's.
     */
    static class CustomAllow
    {
        String ID;
        boolean State;
        
        public CustomAllow(String _ID, boolean _State)
        {
            ID = _ID;
            State = _State;
        }
    }
    
    /**
     * One device row exchanged as JSON with the page; ID is the string built by IDFromDev, and the
     * flags and aliases are the user's effective values.
     */
    static class CustomDev
    {
        String Name;
        String Class;
        String Room;
        String ID;
        boolean Ignore;
        boolean IgnoreAll;
        boolean IgnoreActive;
        List<String> Aliases;

        public CustomDev()
        {
        }
    }
    
    /**
     * Current is the user's effective value; Default is what the user would inherit, which for the
     * default user comes from the "def-" properties.
     */
    static class CustomOverride
    {
        String Class;
        String Default;
        String Current;
    }
    
    /**
     * Identifier is the user key ("" for the default user); Codes maps a partition ID to its pin
     * code, and Questions maps a security question to its answer.
     */
    static class CustomUser
    {
        String Identifier;      // Unique identifier for the object.
        String User;
        List<CustomDev> Devices;        
        List<CustomOverride> Active;
        List<CustomOverride> Status;
        List<CustomOverride> ClassName;
        
        Map<String, String> Questions;
        Map<String, String> Codes;
        
        public CustomUser(String _Identifier, String _User)
        {
            Identifier = _Identifier;
            User = _User;
            
            Devices = new ArrayList<CustomDev>();
            Active = new ArrayList<CustomOverride>();
            Status = new ArrayList<CustomOverride>();
            ClassName = new ArrayList<CustomOverride>();
            Questions = new HashMap<String, String>();
            Codes = new HashMap<String, String>();
        }
    }
    
    /**
     * Update holds the Identifier of the one user whose entry is applied on save; the other
     * entries in Users are only read for comparison.
     */
    static class Custom
    {
        String Name;
        boolean DisablePolling;
        String Update;              // Identifier of the object to update.
        List<CustomUser> Users;
        
        public Custom(String _Name)
        {
            Name = _Name;
            Users = new ArrayList<CustomUser>();
        }
        
    }
    
    /**
     * Finds each database whose connection string, after its first four characters, equals Serial,
     * and writes the JSON for it. If no database matches, nothing is written to resp.
     */
    public static void ReplyWithCustom(String Serial, Response resp) throws Exception
    {
        Status.Get();
        
        Gson gson = new Gson();
        
        Type typeOfHashMap = new TypeToken<Map<String, String>>() {}.getType();
        sUserMap = CSProperties.getObjectProperty("Users", typeOfHashMap);

        for (VeraDatabase db : VeraDatabase.Get())
        {
            // The serial is taken as everything after a 4-character prefix of the connection
            // string.
            String _Serial = db.mConnection.substring(4);
            
            if (Serial.equals(_Serial))
            {
                // The display name is keyed by the full connection string, while DisablePolling is
                // keyed by the bare serial.
                Custom cs = new Custom(CSProperties.getStringProperty(db.mConnection + "-Name", ""));
                cs.DisablePolling = CSProperties.getStringProperty(Serial + "-DisablePolling", "false").equals("true");
                
                // We have default user always.
                Customization c = Customization.Get("", Serial);
                // The default user is always added first; UpdateAliases relies on index 0 being
                // the default when it compares a user's aliases.
                cs.Users.add(c.ReplyWithCustomUser(Serial, db));
                
                if (sUserMap != null)
                {
                    for (String u : sUserMap.keySet())
                    {
                        c = Customization.Get(u, Serial);
                        cs.Users.add(c.ReplyWithCustomUser(Serial, db));
                    }
                }
                
                String json = gson.toJson(cs);
                
                StaticFiles.Reply(resp, ByteBuffer.wrap(json.getBytes()), "json");
            }
        }
    }
    
    /**
     * Returns true only when the path was one of the two handled here, so the caller can route
     * other paths elsewhere.
     */
    public static boolean ValidCmd(Request req, Response resp) throws Exception
    {
        boolean result = false;
        
        Path path = req.getPath();
        String pathName = path.getPath();
        Query q = req.getQuery();
        
        if (pathName.equals("/Custom"))
        {       
            Path p = new PathParser("/Custom.html");
            
            StaticFiles.FileRequest(p, req, resp);
            
            result = true;
        }
        else
        if (pathName.equals("/Customize"))
        {
            String Serial = q.get("Serial");
            
            ReplyCustomize(Serial, req, resp);
            
            result = true;
        }
        
        return result;
    }
    
    /**
     * Reads the whole request body, parses it as a Custom, and saves DisablePolling. It then
     * applies only the user named by Update and replies with the refreshed JSON. Any exception,
     * such as malformed JSON or a null Update, is logged and answered with 400 Bad Request.
     */
    private static void ReplyCustomize(String Serial, Request req, Response resp)
    {
        try
        {
            InputStream istream = req.getInputStream();
            // The buffer starts at 102400 bytes and grows as the body is read.
            ByteBuffer bb = ByteBuffer.allocate(100 * 1024);
            int pos = 0, sz;
            while ((sz = istream.read(bb.array(), pos, bb.capacity() - pos)) > 0)
            {
                // When a read fills all remaining space, the buffer doubles. For example, at
                // capacity 102400 all bytes are copied into a 204800-byte buffer and pos becomes
                // 102400. Otherwise pos simply advances by the bytes read. The loop stops when
                // read returns -1 or 0.
                if (sz == (bb.capacity() - pos))
                {
                    ByteBuffer nbb = ByteBuffer.allocate(bb.capacity() * 2);
                    System.arraycopy(bb.array(), 0, nbb.array(), 0, bb.capacity());
                    pos = bb.capacity();
                    bb = nbb;
                }
                else
                    pos += sz;
            }
            istream.close();
            
            // Limiting to pos keeps the unused tail of the buffer out of the JSON string.
            bb.limit(pos);
            
            String json = new String(bb.array(), 0, bb.limit());
            
            Gson gson = new Gson();
            
            Custom cObj = gson.fromJson(json, Custom.class);
            
            CSProperties.setStringProperty(Serial + "-DisablePolling", cObj.DisablePolling ? "true" : "false");
            
            for (CustomUser cuObj : cObj.Users)
            {
                // Only the matching user is applied; the other user entries remain available to
                // UpdateAliases through cObj.
                if (cObj.Update.equals(cuObj.Identifier))
                {
                    Customization c = Customization.Get(cuObj.Identifier, Serial);
                    
                    c.ReplyCustomize(cObj, cuObj);
                }
            }
            
            // The reply is rebuilt from storage, so it shows what was actually saved, including
            // the values inherited from the default.
            ReplyWithCustom(Serial, resp);
        } 
        catch (Exception e)
        {
            PersistLog.e(TAG, "ReplyCustomize", e);
            resp.setStatus(org.simpleframework.http.Status.BAD_REQUEST);
        }
    }

    /**
     * A non-default user's constructor calls Get("", Serial), so the default instance is created
     * and cached before the user's own instance is put in the map.
     */
    public static Customization Get(String User, String Serial)
    {
        if (sCustomizationMap == null)
            sCustomizationMap = new HashMap<String, Customization>();
        
        Customization result = sCustomizationMap.get(User + Serial);
        
        if (result == null)
        {
            result = new Customization(User, Serial);
            sCustomizationMap.put(User + Serial, result);
        }
        
        return result;
    }
    
    // ********************************************************************
    // * Instance implementation.
    // ********************************************************************

    private String                      mUser;
    /**
     * Keys for the ignore maps are built as mPrefix + class name + device ID.
     */
    private String                      mSerial;
    private String                      mPrefix;
    private Map<String, CustomAllow>    mIgnore;
    private Map<String, CustomAllow>    mIgnoreAll;
    private Map<String, CustomAllow>    mIgnoreActive;
    /**
     * Maps class simple name to device ID to that device's alias list.
     */
    private Map<String, Map<String, List<String>>>      mAliases;
    /**
     * Null for the default user itself, so fallbacks go only one level deep.
     */
    private Customization               mDefaultUser;
    
    private Customization(String User, String Serial)
    {
        mUser = User;
        mSerial = Serial;
        // For example, user "bob" with serial "123" gives "bob-123-", and the default user gives
        // "-123-".
        mPrefix = User + "-" + Serial + "-";
        
        Type mapType;

        mapType = new TypeToken<Map<String, Map<String, List<String>>>>() {}.getType();
        // A missing property yields null, which is replaced by an empty map so lookups never see
        // null.
        mAliases = CSProperties.getObjectProperty(mPrefix + "Aliases", mapType);
        
        if (mAliases == null)
            mAliases = new HashMap<String, Map<String, List<String>>>();
        
        mIgnore = ExpandSet("Ignore");
        mIgnoreActive = ExpandSet("IgnoreActive");
        mIgnoreAll = ExpandSet("IgnoreAll");
        

        if (User.length() > 0)
            mDefaultUser = Get("", mSerial);
    }

    /**
     * Loads the map stored under mPrefix + type, or returns an empty map when nothing is stored.
     */
    private Map<String, CustomAllow> ExpandSet(String type)
    {
        Map<String, CustomAllow> result;
        Type mapType = new TypeToken<Map<String, CustomAllow>>(){}.getType();
        
        result = CSProperties.getObjectProperty(mPrefix + type, mapType);

        if (result == null)
            result = new HashMap<String, CustomAllow>();
        
        return result;
    }

    private void SaveSet(Map<String, CustomAllow> map, String type)
    {
        CSProperties.setObjectProperty(mPrefix + type, map);
    }

    /**
     * Builds one user's view. It walks every class in the database except "Device", then each
     * name, then each object, filling in effective flags and aliases. Partitions also get their
     * pin codes. Next it adds, for each known type, three overrides (status message, active
     * expression, class name) with current and default values. Last it adds the decoded security
     * questions.
     */
    private CustomUser ReplyWithCustomUser(String Serial, VeraDatabase db)
    {
        // Map.get yields null for a user with no entry in the map.
        String email = (sUserMap == null) ? "" : sUserMap.get(mUser);
        CustomUser cu = new CustomUser(mUser, email);

        // Update devices.
        for (String cls : db.mVeraObjects.keySet())
            if (!cls.equals("Device"))
            {
                Map<String, List<Base>> obs = db.mVeraObjects.get(cls);

                for (String name : obs.keySet())
                {
                    List<Base> devs = obs.get(name);

                    for (Base b : devs)
                    {
                        CustomDev cd = new CustomDev();

                        cd.Name = b.mName;
                        cd.Class = cls;

                        cd.ID = IDFromDev(b);

                        cd.Ignore = Ignore(b);
                        cd.IgnoreAll = IgnoreAll(b);
                        cd.IgnoreActive = IgnoreActive(b);

                        cd.Aliases = Aliases(b);
                        cu.Devices.add(cd);

                        if (cd.Class.equals("Partition"))
                            cu.Codes.put(cd.ID, PinCode(b));
                    }
                }
            }

        // Update classes.
        for (Class<?> cls: VeraDatabase.sAllTypes)
        {
            String cname = cls.getSimpleName();
            
            {
                CustomOverride co = new CustomOverride();

                co.Class = cname;
                co.Current = StatusMsg(cname);
                co.Default = StatusMsgDefault(cname);

                cu.Status.add(co);

                co = new CustomOverride();

                co.Class = cname;
                co.Current = ActiveExpression(cname);
                co.Default = ActiveExpressionDefault(cname);

                cu.Active.add(co);

                co = new CustomOverride();

                co.Class = cname;
                co.Current = ClassName(cname);
                co.Default = ClassNameDefault(cname);

                cu.ClassName.add(co);
            }
        }
        
        // Update questions.
        String Questions = CSProperties.getStringProperty(mPrefix + "SecurityQuestions", "");

        // A user with no stored questions shows the default user's questions.
        if ((Questions.length() == 0) && (mDefaultUser != null))
            Questions = CSProperties.getStringProperty(mDefaultUser.mPrefix + "SecurityQuestions", "");

        if ( Questions.length() > 0 )
        {
            // The stored form is "question:answer" pairs joined by ';', each part URL-encoded. For
            // example, "Pet?" with answer "a;b" is stored as "Pet%3F:a%3Bb", so splitting on ';'
            // and then on the first ':' recovers the pair.
            String[] qs = Questions.split(";");

            for (String q : qs)
            {
                String[] parts = q.split(":", 2);

                cu.Questions.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }

        return cu;
    }

    /**
     * Rebuilds this user's settings from the submitted devices. All four maps are cleared first,
     * so any device missing from the request loses its stored entries. The method then saves the
     * maps and applies pin codes, security questions and the three kinds of class overrides.
     */
    private void ReplyCustomize(Custom cObj, CustomUser cuObj)
    {
        mIgnore.clear();
        mIgnoreAll.clear();
        mIgnoreActive.clear();
        mAliases.clear();
        
        for (CustomDev dev : cuObj.Devices)
        {
            SetIgnore(dev, dev.Ignore);
            SetIgnoreAll(dev, dev.IgnoreAll);
            SetIgnoreActive(dev, dev.IgnoreActive);

            // Aliases are stored only when UpdateAliases says they differ from what would be
            // inherited.
            if (UpdateAliases(cObj, dev))
            {
                Map<String, List<String>> typeAliases = mAliases.get(dev.Class);
                
                if (typeAliases == null)
                {
                    typeAliases = new HashMap<String, List<String>>();
                    mAliases.put(dev.Class, typeAliases);
                }
                
                typeAliases.put(dev.ID + "", dev.Aliases);
            }
        }
        
        CSProperties.setObjectProperty(mPrefix + "Aliases", mAliases);

        SaveSet(mIgnore, "Ignore");
        SaveSet(mIgnoreActive, "IgnoreActive");
        SaveSet(mIgnoreAll, "IgnoreAll");

        for (String pd : cuObj.Codes.keySet())
        {
            String code = cuObj.Codes.get(pd);

            SetPinCode(pd, code);
        }

        String questions = "";

        for (String q : cuObj.Questions.keySet())
        {
            if (questions.length() > 0)
                questions += ";";

            // encoded, so that an answer may hold ':' and ';'
            questions += String.format("%s:%s", URLEncoder.encode(q, StandardCharsets.UTF_8), URLEncoder.encode(cuObj.Questions.get(q), StandardCharsets.UTF_8));
        }

        // A non-default user whose questions equal the default's stored string has its own value
        // cleared, so it keeps following the default. Any other value is stored as the user's own.
        // The default user always stores its value directly.
        if (mDefaultUser != null)
        {
            String iv = CSProperties.getStringProperty(mDefaultUser.mPrefix + "SecurityQuestions", null);

            if (questions.equals(iv))
            {
                String cv = CSProperties.getStringProperty(mPrefix + "SecurityQuestions", "");

                if (cv.length() > 0)
                    CSProperties.setStringProperty(mPrefix + "SecurityQuestions", "");
            }
            else
                CSProperties.setStringProperty(mPrefix + "SecurityQuestions", questions); 
        }
        else
            CSProperties.setStringProperty(mPrefix + "SecurityQuestions", questions);

        // Overrides are stored as submitted even when equal to the default. Because the getters
        // treat an empty string as unset, an empty Current falls back to the default.
        for (CustomOverride co : cuObj.Active)
            CSProperties.setStringProperty(mPrefix + "Active-" + co.Class, co.Current);

        for (CustomOverride co : cuObj.Status)
            CSProperties.setStringProperty(mPrefix + "Status-" + co.Class, co.Current);

        for (CustomOverride co : cuObj.ClassName)
            CSProperties.setStringProperty(mPrefix + "Name-" + co.Class, co.Current);
    }

    /**
     * Looks up the aliases by class simple name and then by device ID. It falls back to the
     * default user's aliases and finally to an empty list, so it never returns null.
     */
    public List<String> Aliases(Base b)
    {
        List<String> result = null;
        String cls = b.getClass().getSimpleName();
        Map<String, List<String>> typeAliases = mAliases.get(cls);
        
        if (typeAliases != null)
            result = typeAliases.get(IDFromDev(b));
        
        if ((result == null) && (mDefaultUser != null))
            result = mDefaultUser.Aliases(b);
        
        if (result == null)
            result = new ArrayList<String>();
            
         return result;
    }
    
    /**
     * Usually just mID as text. A MultiSwitch or PLEG with mID 0 instead gets its parent's ID plus
     * "-" plus its sub ID or name. For example, parent 12 with sub ID 3 gives "12-3".
     */
    public static String IDFromDev(Base b)
    {
        String result = b.mID + "";
        String cls = b.getClass().getSimpleName();
        
        if (cls.equals("MultiSwitch") && (b.mID == 0))
        {
            MultiSwitch ms = (MultiSwitch) b;
            result = ms.mParent.mID + "-" + ms.mSubID;
        }
        
        if (cls.equals("PLEG") && (b.mID == 0))
        {
            PLEG pleg = (PLEG) b;
            result = pleg.mParent.mID + "-" + pleg.mName;
        }
        
        return result;
    }

    /**
     * Returns the user's own stored flag if there is one, otherwise the default user's flag, and
     * false when neither has an entry.
     */
    public boolean Ignore(Base b)
    {
        boolean result;

        String cls = b.getClass().getSimpleName();
        CustomAllow ca = mIgnore.get(mPrefix + cls + IDFromDev(b));
        if (ca != null)
            result = ca.State;
        else
        {
            if (mDefaultUser != null)
                result = mDefaultUser.Ignore(b);
            else
                result = false;
        }

        return result;
    }
    
    /**
     * Stores an entry only when it changes the effective result. The default user stores only true
     * flags, since absence already means false. Another user stores a flag when the default has no
     * entry and state is true, or when the default's entry differs. For example, if the default
     * ignores a device and the user unticks it, a false entry is stored for the user.
     */
    public void SetIgnore(CustomDev dev, boolean state)
    {
        String key = mPrefix + dev.Class + dev.ID;
        
        if (mDefaultUser != null)
        {
            CustomAllow ps = mDefaultUser.mIgnore.get(mDefaultUser.mPrefix + dev.Class + dev.ID);
            
            if (ps == null)
            {
                if (state)
                {
                    CustomAllow ca = new CustomAllow(key, state);

                    mIgnore.put(key, ca);
                }
            }
            else
            if (ps.State != state)
            {
                CustomAllow ca = new CustomAllow(key, state);

                mIgnore.put(key, ca);
            }
        }
        else
        if (state)
        {
            CustomAllow ca = new CustomAllow(key, state);

            mIgnore.put(key, ca);
        }
    }

    /**
     * Same lookup and fallback as Ignore, using the IgnoreActive map.
     */
    public boolean IgnoreActive(Base b)
    {
        boolean result;

        String cls = b.getClass().getSimpleName();
        
        CustomAllow ca = mIgnoreActive.get(mPrefix + cls + IDFromDev(b));
        if (ca != null)
            result = ca.State;
        else
        {
            if (mDefaultUser != null)
                result = mDefaultUser.IgnoreActive(b);
            else
                result = false;
        }

        return result;
    }
    
    /**
     * Same store-only-when-different rule as SetIgnore, applied to the IgnoreActive map.
     */
    public void SetIgnoreActive(CustomDev dev, boolean state)
    {
        String key = mPrefix + dev.Class + dev.ID;
        
        if (mDefaultUser != null)
        {
            CustomAllow ps = mDefaultUser.mIgnoreActive.get(mDefaultUser.mPrefix + dev.Class + dev.ID);
            
            if (ps == null)
            {
                if (state)
                {
                    CustomAllow ca = new CustomAllow(key, state);

                    mIgnoreActive.put(key, ca);
                }
            }
            else
            if (ps.State != state)
            {
                CustomAllow ca = new CustomAllow(key, state);

                mIgnoreActive.put(key, ca);
            }
        }
        else
        if (state)
        {
            CustomAllow ca = new CustomAllow(key, state);

            mIgnoreActive.put(key, ca);
        }
    }    

    /**
     * Same lookup and fallback as Ignore, using the IgnoreAll map.
     */
    public boolean IgnoreAll(Base b)
    {
        boolean result;

        String cls = b.getClass().getSimpleName();
        CustomAllow ca = mIgnoreAll.get(mPrefix + cls + IDFromDev(b));
        if (ca != null)
            result = ca.State;
        else
        {
            if (mDefaultUser != null)
                result = mDefaultUser.IgnoreAll(b);
            else
                result = false;
        }

        return result;
    }
    
    /**
     * Same store-only-when-different rule as SetIgnore, applied to the IgnoreAll map.
     */
    public void SetIgnoreAll(CustomDev dev, boolean state)
    {
        String key = mPrefix + dev.Class + dev.ID;
        
        if (mDefaultUser != null)
        {
            CustomAllow ps = mDefaultUser.mIgnoreAll.get(mDefaultUser.mPrefix + dev.Class + dev.ID);
            
            if (ps == null)
            {
                if (state)
                {
                    CustomAllow ca = new CustomAllow(key, state);

                    mIgnoreAll.put(key, ca);
                }
            }
            else
            if (ps.State != state)
            {
                CustomAllow ca = new CustomAllow(key, state);

                mIgnoreAll.put(key, ca);
            }
        }
        else
        if (state)
        {
            CustomAllow ca = new CustomAllow(key, state);

            mIgnoreAll.put(key, ca);
        }
    }    
    
    
    /**
     * Keyed by mID. A missing or empty value falls back to the default user's code. Only a null
     * result becomes "0000", so an empty string stored for the default user is returned as is.
     */
    public String PinCode(Base b)
    {
        String result = CSProperties.getStringProperty(mPrefix + "Code-" + b.mID, null);
        
        if ((result == null) || (result.length() == 0))
            if (mDefaultUser != null) result = mDefaultUser.PinCode(b);
        
        if (result == null)
            result = "0000";

        return result;
    }

    /**
     * A code equal to the default user's is cleared to an empty string, so the user inherits the
     * default's code. Any other code is stored as the user's own.
     */
    public void SetPinCode(String key, String code)
    {
        if (mDefaultUser != null)
        {
            String iv = CSProperties.getStringProperty(mDefaultUser.mPrefix + "Code-" + key , null);

            if (code.equals(iv))
            {
                String cv = CSProperties.getStringProperty(mPrefix + "Code-" + key, "");

                if (cv.length() > 0)
                    CSProperties.setStringProperty(mPrefix + "Code-" + key, "");
            }
            else
                CSProperties.setStringProperty(mPrefix + "Code-" + key, code);  
        }
        else
            CSProperties.setStringProperty(mPrefix + "Code-" + key, code);
    }
    
    /**
     * Returns the user's own value, otherwise the default user's, and "" when neither is set.
     */
    public String ClassName(String cls)
    {
        String result = CSProperties.getStringProperty(mPrefix + "Name-" + cls, null);
        
        if ((result == null) || (result.length() == 0))
            if (mDefaultUser != null) result = mDefaultUser.ClassName(cls);
        
        if (result == null)
            result = "";

        return result;
    }

    /**
     * For a non-default user the default is the default user's effective name; for the default
     * user it is the global "def-Name-" property.
     */
    private String ClassNameDefault(String cls)
    {
        String result = null;

        if (mDefaultUser != null)
            result = mDefaultUser.ClassName(cls);
        else
            result = CSProperties.getStringProperty("def-Name-" + cls, "");

        return result;
    }    

    /**
     * Same own-value, then default, then "" lookup as ClassName, using the "Status-" key.
     */
    public String StatusMsg(String cls)
    {
        String result = CSProperties.getStringProperty(mPrefix + "Status-" + cls, null);
        
        if ((result == null) || (result.length() == 0))
            if (mDefaultUser != null) result = mDefaultUser.StatusMsg(cls);
        
        if (result == null)
            result = "";

        return result;
    }

    /**
     * Same source rule as ClassNameDefault, using the "Status-" keys.
     */
    private String StatusMsgDefault(String cls)
    {
        String result = null;

        if (mDefaultUser != null)
            result = mDefaultUser.StatusMsg(cls);
        else
            result = CSProperties.getStringProperty("def-Status-" + cls, "");

        return result;
    }    
    
    /**
     * Same own-value, then default, then "" lookup as ClassName, using the "Active-" key.
     */
    public String ActiveExpression(String cls)
    {
        String result = CSProperties.getStringProperty(mPrefix + "Active-" + cls, null);
        
        if ((result == null) || (result.length() == 0))
            if (mDefaultUser != null) result = mDefaultUser.ActiveExpression(cls);
        
        if (result == null)
            result = "";

        return result;
    }
    
    /**
     * Same source rule as ClassNameDefault, using the "Active-" keys.
     */
    private String ActiveExpressionDefault(String cls)
    {
        String result = null;

        if (mDefaultUser != null)
            result = mDefaultUser.ActiveExpression(cls);
        else
            result = CSProperties.getStringProperty("def-Active-" + cls, "");

        return result;
    }    
    
    /**
     * Starts as true only for a non-empty alias list, so an empty list is never stored and that
     * device inherits the default's aliases. For a non-default user, a list equal in size and
     * order to the same device's list in the request's first (default) user gives false. For
     * example, default ["lamp"] with user ["lamp"] is not stored, but user ["light"] is.
     */
    private boolean UpdateAliases(Custom cObj, CustomDev cdObj)
    {
        boolean result = ((cdObj.Aliases != null) && (cdObj.Aliases.size() > 0));
        
        if (mDefaultUser != null)
        {
            CustomUser cu = cObj.Users.get(0);

            for (CustomDev d : cu.Devices)
            if (d.Class.equals(cdObj.Class) && d.ID.equals(cdObj.ID))
            if ((d.Aliases != null) && (cdObj.Aliases != null) && (d.Aliases.size() == cdObj.Aliases.size()))
            {
                // Compare.
                result = false;
                
                for (int i = 0; i < d.Aliases.size(); i++)
                    if (!d.Aliases.get(i).equals(cdObj.Aliases.get(i)))
                        result = true;
            }
        }

        return result;
    }
}

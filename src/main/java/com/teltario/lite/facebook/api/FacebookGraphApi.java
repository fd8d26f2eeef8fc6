/*
 * Wraps the Facebook SDK Session and the Graph API behind one process-wide instance, and blocks on
 * each request. Login methods build, restore and open the SDK's active session, and keep the user
 * id and token expiry in shared preferences. Every fetch goes through graphRequest or
 * graphBatchRequest. These run on the active session and pass each Response to ResponseToString,
 * which either throws a CloudException chosen by the error text or returns the "data" payload as
 * JSON text for mainJsonParser. Album listing takes two passes: it lists the albums, then
 * batch-fetches their cover photos and matches them back by id.
 */
package com.teltario.lite.facebook.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.teltario.lite.facebook.Constants;
import com.teltario.lite.facebook.ERROR_CODE;
import com.teltario.lite.facebook.R;
import com.teltario.lite.facebook.data.Album;
import com.teltario.lite.facebook.data.Photo;
import com.teltario.lite.facebook.data.User;
import com.teltario.lite.facebook.exception.CloudException;
import com.teltario.lite.facebook.paser.JacksonParserWithGraphApi;
import com.teltario.lite.facebook.snsdata.SNSPhoto;
import com.teltario.lite.facebook.util.AppUtils;
import com.teltario.lite.facebook.util.FacebookUtils;
import com.teltario.lite.facebook.util.LogUtils;
import com.teltario.lite.facebook.util.SharedPrefUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implement Facebook Graph API via SDK
 * singleton pattern
 */
public class FacebookGraphApi {
    /** Log Tag */
    private static final String TAG = "Facebook";
    /**
     * Marker kept in UserId while no user is known; set by the constructor and Logout, and
     * replaced by createSession or getUser("me()").
     */
    private final static String LOGOUT = "LOGOUT";

    /** singleton transfer object */
    private static volatile FacebookGraphApi instance = null;
    /** Json parser for Facebook Graph API */
    JacksonParserWithGraphApi mainJsonParser;
    /** Context */
    Context mContext;
    /** FacebookUser id */
    String UserId;
    
    /**
     * Double-checked locking on a volatile field, so only one instance is ever built, even when
     * threads race on the first call.
     */
    public static FacebookGraphApi getInstance(Context activity)
    {
        if (instance == null)
        {
            synchronized (FacebookGraphApi.class)
            {
                if (instance == null)
                {
                    // The constructor runs createSession, so the first call also brings back any
                    // cached login.
                    instance = new FacebookGraphApi(activity);
                }
            }
        }

        return instance;
    }
    

    /**
     * Constructor
     * @param context context
     */
    private FacebookGraphApi(Context context)
    {
        mainJsonParser = new JacksonParserWithGraphApi();
        UserId = LOGOUT;
        mContext = context;
        createSession();
    }

    public void createSessionTokenFromDialog(Bundle result) {
        LogUtils.d(TAG, "createSessionTokenFromDialog");
        // Builds the token from the web-dialog bundle with the full permission list, then stores
        // its expiry before opening the session with it.
        AccessToken accessToken = AccessToken.createFromWebBundle(
                Arrays.asList(Constants.PERMISSIONS_ALL), result, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        LogUtils.d(TAG, "Service get token, expired = " + accessToken.getExpires());
        storeExpire(accessToken.getExpires());
        bulidSession(accessToken);
    }

    public void createSessionTokenFromService(Bundle result) {
        LogUtils.d(TAG, "createSessionTokenFromDialog");
        // Same flow as the dialog variant, but the token comes from the bundle returned by native
        // login.
        AccessToken accessToken = AccessToken.createFromNativeLogin(result, AccessTokenSource.FACEBOOK_APPLICATION_SERVICE);
        storeExpire(accessToken.getExpires());
        bulidSession(accessToken);
    }

    public void storeExpire(Date expired) {
        // Stored as milliseconds since the epoch in text form under the login key; expired must be
        // non-null.
        SharedPrefUtils.AUTH_DATA.storeExpire(mContext, "com.facebook.auth.login", String.valueOf(expired.getTime()));
    }

    public void bulidSession(AccessToken accessToken) {
        LogUtils.d(TAG, "bulidSession");
        // Makes the token's session the SDK's active session; the status callback only logs state
        // changes.
        Session.openActiveSessionWithAccessToken(mContext, accessToken, new Session.StatusCallback()
        {
            @Override
            public void call(Session session, SessionState state, Exception exception)
            {
                LogUtils.d(TAG, "state.toString(): " + state.toString());
            }
        }, FacebookUtils.getAppID(mContext));
        LogUtils.d(TAG, "session.getAccessToken() is " + (TextUtils.isEmpty(Session.getActiveSession().getAccessToken()) ? "empty." : "exist."));
    }
    /**
     * Replaces the active session only when none exists or it is closed; an open or opening
     * session is left alone.
     */
    public void createSession() {
        Session session = Session.getActiveSession();
        if (session == null || session.getState().isClosed())
        {
            session = new Session.Builder(mContext).setApplicationId(FacebookUtils.getAppID(mContext)).build();

            // CREATED_TOKEN_LOADED means the SDK found a cached token, so it is opened for read
            // without a login request and the stored user id is restored.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
            {
                session.openForRead(null);
                UserId =  SharedPrefUtils.AUTH_DATA.getUserID(mContext, "com.facebook.auth.login");
            }

            // Set active even when no token was cached, so startSession later finds a non-null
            // session still in CREATED state.
            Session.setActiveSession(session);
        }
    }

    public Session initSession(Activity activity, Session session, Bundle savedInstanceState, StatusCallback statusCallback)
    {
        // A non-null session passed in is returned unchanged; only a missing one is restored from
        // saved state or, failing that, built fresh.
        if (session == null)
        {
            if (savedInstanceState != null)
            {
                LogUtils.d(TAG, "savedInstanceState != null");
                session = Session.restoreSession(mContext, null, statusCallback, savedInstanceState);
            }

            if (session == null)
            {
                LogUtils.d(TAG, "build session by APP ID");
                session = new Session.Builder(mContext).setApplicationId(FacebookUtils.getAppID(mContext)).build();
            }

            // Made active before opening so that the callbacks and later Graph requests all see
            // this session.
            Session.setActiveSession(session);

            // Opens automatically only when a cached token exists; otherwise the session stays
            // unopened for startSession to open.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
            {
                LogUtils.d(TAG, ("state : SessionState.CREATED_TOKEN_LOADED"));
                openSession(activity, session, statusCallback);
            }
        }

        return session;
    }

    /*Session Control*/
    public void startSession(Activity activity, StatusCallback callback)
    {
        LogUtils.d(TAG, ("start login fb"));
        Session session = Session.getActiveSession();
        // Needs a non-null active session, so after Logout, createSession or initSession must run
        // first. A session that is neither opened nor closed is opened as is.
        if (!session.isOpened() && !session.isClosed())
        {
            LogUtils.d(TAG, "start open session ...");
            openSession(activity, session, callback);
        }
        else if (session.isOpened())
        {
            LogUtils.d(TAG, "clear & init & start open session ...");
            // Clearing the token first means the rebuilt session has no cached token, so
            // initSession does not open it and the openSession call below is the only open.
            session.closeAndClearTokenInformation();
            session = initSession(activity, null, null, callback);
            openSession(activity, session, callback);
        }
        else if (session.isClosed())
        {
            LogUtils.d(TAG, "init & start open session ...");
            session.closeAndClearTokenInformation();
            session = initSession(activity, null, null, callback);
            openSession(activity, session, callback);
        }
    }

    private void openSession(Activity activity, Session session, StatusCallback statusCallback)
    {

        // With the Facebook app installed, login asks only for read permissions; without it, login
        // opens for publish with the full permission list.
        if (AppUtils.checkAppIsInstalled(mContext, "com.facebook.katana"))
        {
            session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback).setPermissions(Arrays.asList(Constants.PERMISSIONS_READ)));
        }
        else
        {
            session.openForPublish(new Session.OpenRequest(activity).setCallback(statusCallback).setPermissions(Arrays.asList(Constants.PERMISSIONS_ALL)));
        }
    }

    public Session getFBSession() {
        return Session.getActiveSession();
    }

    public boolean isLogin(boolean requestPublicPermission)
    {
        boolean logined = false;
        Session session = Session.getActiveSession();
        
        // Needs a non-empty token on the active session, then an open session plus the permission
        // check: base permissions when the flag is false, all permissions when true.
        if(session != null && session.getAccessToken() != null && !session.getAccessToken().isEmpty()){
            if(requestPublicPermission == false){
                if ((Session.getActiveSession().isOpened() && FacebookUtils.AreBasePermissionsAgreed())) {
                    logined = true;
                }
            }else{
                if ((Session.getActiveSession().isOpened() && FacebookUtils.AreAllPermissionsAgreed())) {
                    logined = true;
                }
            }
            LogUtils.d(TAG, "isLogin() result:" + logined);
        }else{
            LogUtils.d(TAG, "Facebook is not login with SNM...");
        }
        return logined;
    }

    /** Signed in through the SDK login screen: a current, unexpired access token. */
    public boolean isLogin() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Reads the SDK's current token rather than the Session; the strict after() test means a
        // token that expires exactly now counts as logged out.
        return token != null && token.getExpires().after(new Date());
    }

    public boolean hasPublishPermission() {
        // Both checks look up a name in the current token's permission set and return false when
        // there is no token.
        return hasReadPermission("publish_actions");
    }

    public boolean hasReadPermission(String permission) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains(permission);
    }

    public void Logout()
    {
        // Clears sync settings, closes the session and wipes its cached token, then resets the
        // user id in memory and in preferences.
        SharedPrefUtils.SYNC_SET.clearSyncSettings(mContext,"com.facebook.auth.login");
        
        Session session = Session.getActiveSession();
        if (session != null)
        {
            session.closeAndClearTokenInformation();
            // After this, getActiveSession gives null until something sets a new session.
            Session.setActiveSession(null);
        }
               
        UserId =LOGOUT;
        SharedPrefUtils.AUTH_DATA.storeUserID(mContext, "com.facebook.auth.login", "");
    }

    /**
     * Post a picture to the user album
     * 
     * @param userId the current user ID
     * @param PictureMessage the message will show in the facebook post
     * @param ImgPath full file path of the picture
     * @return return a String media ID
     * @throws CloudException
     */
    public String postPicture(String PictureMessage,String ImgPath,String userId) throws CloudException {
        // Returns "" when the path is empty, the file fails to decode, userId is not "me", or the
        // reply is not valid JSON; a CloudException from the request is passed on.
        String id = "";
        
        if(!TextUtils.isEmpty(ImgPath)) {
            Bitmap temp = BitmapFactory.decodeFile(ImgPath);
            
            if ( temp != null)
            {
                Bundle params = new Bundle();
                // The decoded Bitmap goes to the request as the parcelable "picture" parameter,
                // with the caption as "message".
                params.putParcelable("picture", temp);
                params.putString("message", PictureMessage);
                
                try
                {
                    // userId must be non-null; only the literal "me" leads to an upload.
                    if (userId.equals("me"))
                    {
                        String res = graphRequest("/" + userId + "/photos", params, HttpMethod.POST);
                        id = mainJsonParser.getKeyValue(new JSONObject(res));
                    }
                    if(!TextUtils.isEmpty(id))
                    {
                    }
                    
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return id;
    }

    /**
     * Implements getUserAlbums method
     * @return return a array list with Album object
     * @throws CloudException CloudException
     */
    public List<Album> getUserAlbums(String uid) throws CloudException {
        List<Album> albums = new ArrayList<Album> ();
        List<Photo> photos = new ArrayList<Photo> ();
        try {
            String retJSON = "";
            // An empty or null uid falls back to the current user, "me".
            if (!TextUtils.isEmpty(uid)) {
                retJSON = graphRequest(GRAPH_METHOD.ALBUMS.getPath(uid), GRAPH_METHOD.ALBUMS.getParams(), HttpMethod.GET);
            }else {
                retJSON = graphRequest(GRAPH_METHOD.ALBUMS.getPath("me"), GRAPH_METHOD.ALBUMS.getParams(), HttpMethod.GET);
            }
            albums = mainJsonParser.getAlbums(new JSONArray(retJSON));
            // The cover batch has one request only for each album whose parsed cover is non-null,
            // so it can hold fewer requests than there are albums.
            RequestBatch rbs2 = getAlbumsCoverRequestBarch(albums);
            List<String> retJSON2 = graphBatchRequest(rbs2);
            for(int i=0;i<retJSON2.size();i++)
            {
                // Responses are parsed in batch order, but they are matched to albums by id in
                // mergeAlbumsAndCovers, not by position.
                Photo tempphoto = mainJsonParser.getCover(new JSONObject(retJSON2.get(i)));
                photos.add(tempphoto);
            }
            albums = mergeAlbumsAndCovers(albums, photos);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return albums;
    }
    
    /**
     * Implements getUserAlbumsAndTagged method
     * @return return a array list with Album object
     * @throws CloudException CloudException
     */
    public List<Album> getUserAlbumsAndTagged(String uid) throws CloudException
    {
        List<Album> albums = new ArrayList<Album> ();
        List<Photo> photos = new ArrayList<Photo> ();
        try
        {
            // One batch with two requests. Response 0 is the album list and response 1 is the
            // tagged photos, in the order getUserAlbumsAndTaggedRequestBarch adds them.
            RequestBatch rbs = getUserAlbumsAndTaggedRequestBarch(uid);
            List<String> retJSON = graphBatchRequest(rbs);
            albums = mainJsonParser.getAlbums(new JSONArray(retJSON.get(0)));
            RequestBatch rbs2 = getAlbumsCoverRequestBarch(albums);
            List<String> retJSON2 = graphBatchRequest(rbs2);
            for(int i=0;i<retJSON2.size();i++)
            {
                // Unlike getUserAlbums, the cover responses here go through getPhotoDetail rather
                // than getCover.
                Photo tempphoto = mainJsonParser.getPhotoDetail(new JSONObject(retJSON2.get(i)));
                photos.add(tempphoto);
            }

            List<Photo> ps = new ArrayList<Photo> (); 

            List<Photo> ps1 = mainJsonParser.getPhotoDetail(new JSONArray(retJSON.get(1)),false);
            // Tagged photos become one extra album built from uid, and each photo is given that
            // album's id. For example, three tagged photos give an album with count 3 whose cover
            // is the first photo.
            Album a = new Album(uid);
            for(int k =0 ;k< ps1.size();k++){
                ps1.get(k).setAlbumId(a.getAlbumId());
            }
            // The extra album is added only when at least one tagged photo came back.
            if (ps1.size()>0)
            {
                a.setCover(ps1.get(0));
                // Its cover is also added to the cover list because the merge clears any existing
                // cover and looks it up again by media id; without this entry it would end up with
                // no cover.
                photos.add(ps1.get(0));
                a.setAlbumPhotoCount(ps1.size());
                albums.add(a);   
                ps.addAll(ps1);
            }
            albums = mergeAlbumsAndCovers(albums, photos);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        
        return albums;
    }
    
    /**
     * The order of the two add calls sets the response indexes that getUserAlbumsAndTagged reads.
     */
    private RequestBatch getUserAlbumsAndTaggedRequestBarch(String uid)
    {        
        RequestBatch rbs = new RequestBatch();
        Request req_albums = new Request(Session.getActiveSession(), GRAPH_METHOD.ALBUMS.getPath(uid),
                GRAPH_METHOD.ALBUMS.getParams(), HttpMethod.GET);
        Request req_taggedPhotos = new Request(Session.getActiveSession(), GRAPH_METHOD.TAGGEDPHOTOS.getPath(uid),
                GRAPH_METHOD.TAGGEDPHOTOS.getParams(), HttpMethod.GET);
        
        rbs.add(req_albums);
        rbs.add(req_taggedPhotos);

        return rbs;
    }
    
    private RequestBatch getAlbumsCoverRequestBarch(List<Album> as)
    {        
        RequestBatch rbs = new RequestBatch();
        for (int i=0;i<as.size();i++)
        {
            SNSPhoto cover = as.get(i).getCover();
            if(cover != null)
            {
            // The cover's media id forms the request path, so each response describes that one
            // photo.
            Request req_albums = new Request(Session.getActiveSession(), GRAPH_METHOD.ALBUM_COVER.getPath(as.get(i).getCover().getMediaId()),
                    GRAPH_METHOD.ALBUM_COVER.getParams(), HttpMethod.GET);
            rbs.add(req_albums);
            }
        }

        return rbs;
    }
    
    /**
     * put Photo instance to the cover of the its belong to Album instance
     * @param albums
     * @param covers
     * @return Album list include cover photo
     */
    private List<Album> mergeAlbumsAndCovers(List<Album> albums, List<Photo> covers)
    {
        // Either list being null skips the merge entirely.
        if (albums == null || covers == null)
        {
            return albums;
        }
        for (Album album: albums)
        {
            if (album.getCover() == null)
            {
                for (Photo cover: covers)
                {
                    if (cover.getAlbumId().equals(album.getAlbumId()))
                    {
                        album.setCover(cover);
                        break;
                    }
                }
            }
            else
            {
                String coverId = album.getCover().getMediaId();
                // Cleared first so an unmatched cover ends up null rather than keeping the copy
                // parsed from the album listing.
                album.setCover(null);
                for (Photo cover: covers)
                {
                    if (cover.getMediaId().equals(coverId))
                    {
                        album.setCover(cover);
                        break;
                    }
                }
            }
            
        }
        return albums;
    }
    /**
     * Get photos from an album ID
     * @param aid album id
     * @return return an array list include Photo object
     * @throws CloudException
     */
    public List<Photo> getPhotosFromAid(String aid) throws CloudException {
        List<Photo> retps = new ArrayList<Photo> ();
        try {
            // A JSON failure gives an empty list; a CloudException is passed on to the caller.
            String photoret = graphRequest(GRAPH_METHOD.PHOTOS.getPath(aid), GRAPH_METHOD.PHOTOS.getParams(), HttpMethod.GET);

            List<Photo> ps = mainJsonParser.getPhotoDetail(new JSONArray(photoret),true);

            if((ps).size()!=0) {
                retps.addAll(ps);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retps;
    }
    


    /**
     * Upload a video to Facebook
     * @param dataPath the file full pathname
     * @param title display name
     * @param message post comment
     * @return return the media ID in Facebook
     * @throws CloudException
     */
    public String uploadVideo(String dataPath,String title, String message) throws CloudException
    {

        try
        {
            File file = new File(dataPath);
            // The file is sent as a read-only descriptor keyed by its file name, with the message
            // as "description"; a missing file makes the method return "".
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            Bundle param = new Bundle();

            param.putString("description", message);
            param.putParcelable(file.getName(), descriptor);

            String retJson = graphRequest("/me/videos", param,
                    HttpMethod.POST);
            
            // Returns the media id parsed from the reply, or "" when it is empty or the reply is
            // not valid JSON.
            String keyValue = mainJsonParser.getKeyValue(new JSONObject(retJson));
            if (!TextUtils.isEmpty(keyValue)) {
                return keyValue;
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Get user information
     * 
     * @param uid FB user id
     * @return return a user object
     */
    public User getUser(String uid) throws MalformedURLException,
            IOException, JSONException, CloudException
    {
        User ret = null;

        // An empty uid or the literal text "null" gives an empty User with no request.
        if (TextUtils.isEmpty(uid) || uid.equals("null")) {
            ret = new User();
        }else {
            // "me()" is turned into "me" for the path, and only in that case is the returned id
            // kept in UserId and preferences.
            boolean isGetMe = uid.equals("me()");
            uid = isGetMe ? "me" : uid;

            String retJSON = graphRequest(GRAPH_METHOD.USER.getPath(uid), GRAPH_METHOD.USER.getParams(), HttpMethod.GET);
            ret = mainJsonParser.getUser(new JSONObject(retJSON));
            if (isGetMe)
            {
                UserId = ret.getUserId();
                SharedPrefUtils.AUTH_DATA.storeUserID(mContext, "com.facebook.auth.login", UserId);
            }
        }

        return ret;
    }

    /**
     * Basic implements Facebook Graph API get
     * 
     * @param graphPath the graph API request path
     * @param params the graph API request parameters
     * @return return the Facebook Graph API response
     * @throws CloudException
     */
    private String graphRequest(String graphPath, Bundle params, HttpMethod m) throws CloudException, JSONException
    {
        // executeAndWait blocks the calling thread until the reply arrives.
        Response response = Request.executeAndWait(new Request(Session.getActiveSession(), graphPath, params, m));
        return ResponseToString(response);
    }




    /**
     * Basic implements Facebook Graph API batch request
     * 
     * @param rbs the graph API requests to execute
     * @return return the Facebook Graph API responses
     * @throws CloudException CloudException
     * @throws JSONException 
     */
    private List<String> graphBatchRequest(RequestBatch rbs) throws CloudException, JSONException {
        List<String> ret;
        // An empty batch returns an empty list without any network call; otherwise one string is
        // returned per response, in batch order.
        if (rbs.isEmpty()) {
            ret = new ArrayList<String>();
        }else {
          List<Response> response = Request.executeBatchAndWait(rbs);
          ret = new ArrayList<String>();
          for(int i=0; i<response.size(); i++)
          {
              ret.add(ResponseToString(response.get(i)));
          }
        }

        return ret;
    }
    
    private String ResponseToString(Response response) throws CloudException, JSONException
    {
        GraphObject graphObject =  response.getGraphObject();
        FacebookRequestError error = response.getError();

        // An error takes priority over any graph object in the response.
        if (error != null) {

            JSONObject j = error.getRequestResultBody();
            if (j == null)
            {
                CloudException e = new CloudException();
                e.setCode(ERROR_CODE.UNKNOW_ERROR);
                e.setMessage("unknow error");
                throw e;
            }
            // The error message is classified by the substrings in ErrorInfo, checked in order, so
            // the first match decides the code.
            JSONObject o = j.getJSONObject("error");
            if (o == null) {
                CloudException e = new CloudException();
                e.setCode(ERROR_CODE.UNKNOW_ERROR);
                e.setMessage("unknow error");
                throw e;
            }else {
                if(o.has("message")){
                    String errorMessage = o.isNull("message") ? "" : o.getString("message");
                    CloudException e = new CloudException();

                    if (errorMessage.contains(ErrorInfo.APP_REMOVED)) {
                        e.setCode(ERROR_CODE.UNAUTHORIZATION);
                        e.setMessage(errorMessage);
                        throw e;
                    } else if (errorMessage.contains(ErrorInfo.PW_CHANGED)) {
                        e.setCode(ERROR_CODE.PASSWORD_CHANGED);
                        e.setMessage(errorMessage);
                        throw e;
                    } else if (errorMessage.contains(ErrorInfo.TOKEN_EXPIRED)) {
                        e.setCode(ERROR_CODE.TOKEN_EXPIRED);
                        e.setMessage(errorMessage);
                        throw e;
                    } else if (errorMessage.contains(ErrorInfo.PERMISSION_LESS)) {
                        e.setCode(ERROR_CODE.PERMISSION_LESS);
                        // For missing permissions the user sees the app's localized text instead
                        // of the server message.
                        e.setMessage(mContext.getString(R.string.fb_request_error_permissions));
                        throw e;
                    } else {
                        e.setCode(ERROR_CODE.UNKNOW_ERROR);
                        e.setMessage(errorMessage);
                        throw e;
                    }
                }
            }
        }else if (graphObject !=null){
            JSONObject o = graphObject.getInnerJSONObject();
            // A successful reply is unwrapped. For example, {"data":[...]} returns the "[...]"
            // text, while a reply without "data", such as {"id":"1"}, is returned whole.
            if(o.has("data")){
                Object obj = o.get("data");
                if(obj instanceof JSONObject){
                    return o.getJSONObject("data").toString();
                }else if(obj instanceof JSONArray){
                    return o.getJSONArray("data").toString();
                }
            }else{
                return o.toString();
            }
        }
        // Reached when there is neither an error nor a graph object, when "data" is neither an
        // object nor an array, or when the error has no "message". Callers that parse this "" as
        // JSON hit a JSONException, which they catch.
        return "";
    }

    

    /**
     * Substrings of Graph API error messages that ResponseToString maps to specific error codes.
     */
    private class ErrorInfo{
        /** Facebook APP has been removed on FacebookWebSite*/
        public static final String APP_REMOVED = "has not authorized application";
        /** Facebook password has been changed*/
        public static final String PW_CHANGED  = "The session has been invalidated because the user has changed the password";
        /** Access token is expired*/
        public static final String TOKEN_EXPIRED  = "Session has expired at unix time";
        /** App has not required permission*/
        public static final String PERMISSION_LESS  = "Requires extended permission";
    }
    

}

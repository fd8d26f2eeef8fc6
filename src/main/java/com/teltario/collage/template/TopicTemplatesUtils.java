/*
 * Builds the ordered list of collage templates grouped by topic. It merges downloaded templates,
 * described by the JSON of content items, with templates read from bundled assets or from an
 * external Magazine folder. Each candidate is inserted next to the templates of the same topic,
 * using a topic list kept index for index with the template list, so every topic forms one
 * contiguous run. One overload returns every topic template and then orders each run by image
 * count. The other returns only templates needing a given image count, keeping topic order.
 * getTopicString maps known topic keys to localized names.
 */
package com.teltario.collage.template;

import android.content.Context;
import android.util.Log;

import com.teltario.collage.R;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicTemplatesUtils {
  /**
   * Places downloaded templates first, then asset templates, each one after the last template of
   * its topic, and finally sorts each topic run by image count. A null context gives an empty
   * array, and a null download list skips the download part.
   */
  public static TemplateInfo[] getTopicTemplates(Context context, ArrayList<ContentDataItem> downloadTemplates) {
      if(context == null)
          return new TemplateInfo[0];
      
      ArrayList<TemplateInfo> templateList =  new ArrayList<TemplateInfo>();
      ArrayList<String> topicList = new ArrayList<String>();
      if(downloadTemplates != null){
            
          // Content items without JSON, without a topic field or with an empty topic are skipped.
          for(ContentDataItem c : downloadTemplates){
              JsonObject json = c.getJSON();
              if(json != null){
                  JsonElement topicString = json.get("topic");
                  if(topicString != null){
                    String topic =  topicString.getAsString();
                    if(topic != null && !topic.isEmpty()){
                      int imageCount = 0;
                      
                      // Missing imageCount, id, height or width fields default to 0.
                      JsonElement imageCountJson = json.get("imageCount");
                      if(imageCountJson != null){
                        imageCount = imageCountJson.getAsInt();
                      }
                      
                      JsonElement idJson = json.get("id");
                      int id = 0;
                      if(idJson != null){
                       id = idJson.getAsInt();
                      }
                      
                      JsonElement heightJson = json.get("height");
                      int height = 0;
                      if(heightJson != null){
                        height = heightJson.getAsInt();
                      }
                      
                      JsonElement widthJson = json.get("width");
                      int width = 0;
                      if(widthJson != null){
                        width = widthJson.getAsInt();
                      }
                      
                      // The "download" marker, the false flag and the content item set these apart
                      // from asset entries, which pass "asset", true and null, with the thumbnail
                      // taken from the item's local path.
                      TemplateInfo templateInfo = new TemplateInfo(id,
                           "", 
                           "", 
                           topic,  
                           imageCount,
                           "download", 
                           c.getThumbnail().getLocalPath(), 
                           false,  
                           c, width, height);
                      
                      /* Insert download templates in the same topic together.
                        In t1_t2_t1_t2_t2 case, after the change it will become
                        t1_t1_t2_t2_t2. */
                      int lastIndexOfTopic = topicList.lastIndexOf(topic);
                      // topicList mirrors templateList index for index, so inserting right after
                      // the topic's last occurrence keeps both lists aligned. For topicList
                      // [t1,t2], a new t1 goes to index 1, giving [t1,t1,t2].
                      if(lastIndexOfTopic >=0){
                        templateList.add(lastIndexOfTopic+1, templateInfo);
                        topicList.add(lastIndexOfTopic+1, topic);
                      }else{
                        templateList.add(templateInfo);
                        topicList.add(topic);
                      }
                    }
                  }
              }
          }
      }
      
      // Any exception in the asset part silently ends it, and templates already added from either
      // source are kept.
      try{
          // By default the two bundled folders for one- and two-image templates are read; when
          // getExternalMagazine returns a folder, its entry names replace them.
          String[] assetList = { "templates_1pics", "templates_2pics" };
          File magazine = TemplateJSONParser.getExternalMagazine(context, "Magazine");
          if(magazine != null) {
            Log.e("Mike", "[TopicTemplatesUtils] getTopicTemplates from sdcard");
            assetList = magazine.list();
          }
          
          for(int i=0;i<assetList.length;i++){
              // Only names starting with templates_ and ending with pics are treated as template
              // folders.
              if(!assetList[i].startsWith("templates_") || !assetList[i].endsWith("pics")){
                  continue;
              }
              JSONArray array = TemplateJSONParser.readAssetFile(context, "Magazine/" + assetList[i]+"/templates");
              int N = array.length();
              // Bundled assets contribute only the last array entry, while an external folder
              // contributes every entry; an empty array starts at 0 and does not iterate.
              for(int j = (magazine != null?0:Math.max(N-1, 0));j<N;j++){
                  JSONObject obj = array.getJSONObject(j);
                  // Entries without a topic, or with an empty one, are skipped. The other fields
                  // are read with getInt and getString, which throw if a field is absent and so
                  // end the asset scan.
                  if(obj.has("topic")){
                          String topic = obj.getString("topic");
                          if(topic != null && topic.length() > 0){
                              TemplateInfo templateInfo = new TemplateInfo(obj.getInt("id"), 
                                      "", 
                                      "", 
                                      topic, 
                                      obj.getInt("imageCount"), 
                                      "asset", 
                                      obj.getString("thumbnail"), 
                                      true, 
                                      null,
                                      obj.getInt("width"), 
                                      obj.getInt("height"));
                              // Same run-grouping insertion as for downloaded templates.
                              int lastIndexOfTopic = topicList.lastIndexOf(topic);
                              if(lastIndexOfTopic >=0){
                                templateList.add(lastIndexOfTopic+1, templateInfo);
                                topicList.add(lastIndexOfTopic+1, topic);
                              }else{
                                templateList.add(templateInfo);
                                topicList.add(topic);
                              }
                          }
                      }
                  }
              }
      }catch(Exception e){
      }
      
      TemplateInfo[] templates = new TemplateInfo[templateList.size()];
      templates= templateList.toArray(templates);
      String prevTopic="";
      int startIdex =0;
      TemplateInfo tempTemplateInfo;
      
      //Sort same topic instances from small to big counting of image needed.
      for(int i=0;i<templates.length;i++ ){
          // A template that continues the current topic run is moved left past each earlier run
          // member with a larger image count, stopping at startIdex; a new topic starts the next
          // run. For a run with counts [3,1,2], the second element swaps to give [1,3,2], then the
          // third swaps once, giving [1,2,3].
          if(templates[i].topicName.equals(prevTopic) ){
              int index = i;
              while(index-1>=startIdex){
                  // The strict comparison leaves templates with equal counts in their inserted
                  // order.
                  if(templates[index].imageCount < templates[index-1].imageCount){
                      tempTemplateInfo = templates[index];
                      templates[index] = templates[index-1];
                      templates[index-1] = tempTemplateInfo;
                  }else{
                      break;
                  }
                  index--;
              }
          }else{
              prevTopic = templates[i].topicName;
              startIdex= i;
          }
      }
      return templates;
  }
  
  /**
   * Returns only templates whose image count equals imageCount, grouped in topic runs but not
   * sorted further. allKindOfTopicList records every topic in first-seen order, including topics
   * whose templates are filtered out, so a topic placed later still lands where that order puts
   * it.
   */
  public static TemplateInfo[] getTopicTemplates(Context context, ArrayList<ContentDataItem> downloadTemplates, int imageCount) {
      if(context == null)
          return new TemplateInfo[0];
      
      ArrayList<TemplateInfo> templateList =  new ArrayList<TemplateInfo>();
      ArrayList<String> topicList = new ArrayList<String>();
      ArrayList<String> allKindOfTopicList = new ArrayList<String>();
      
      if (downloadTemplates != null) {

          for (ContentDataItem c : downloadTemplates) {
              JsonObject json = c.getJSON();
              if (json != null) {
                  JsonElement topicString = json.get("topic");
                  if (topicString != null) {
                      String topic = topicString.getAsString();
                      if (topic != null && !topic.isEmpty()) {
                          // index is taken before the topic is added, so a negative value means
                          // this is the topic's first appearance.
                          int index = allKindOfTopicList.indexOf(topic);
                          if (index < 0) allKindOfTopicList.add(topic);
                          
                          int imageCountOfJsont = 0;
                          JsonElement imageCountJson = json.get("imageCount");
                          if (imageCountJson != null) {
                              imageCountOfJsont = imageCountJson.getAsInt();
                          }
                          // The filter runs after the topic is recorded, so a template that does
                          // not match still fixes its topic's place in the order.
                          if (imageCountOfJsont != imageCount) continue;
                          
                          JsonElement idJson = json.get("id");
                          int id = 0;
                          if (idJson != null) {
                              id = idJson.getAsInt();
                          }
                          
                          JsonElement heightJson = json.get("height");
                          int height = 0;
                          if (heightJson != null) {
                              height = heightJson.getAsInt();
                          }
                          
                          JsonElement widthJson = json.get("width");
                          int width = 0;
                          if (widthJson != null) {
                              width = widthJson.getAsInt();
                          }
                          
                          // imageCount here equals the JSON value because of the filter above.
                          TemplateInfo templateInfo = new TemplateInfo(id,
                                  "", 
                                  "", 
                                  topic,  
                                  imageCount,
                                  "download", 
                                  c.getThumbnail().getLocalPath(), 
                                  false,
                                  c, 
                                  width, height);
                          
                          
                          /* Insert templates with the same topic together.
                          In t1_t2_t1_t2_t3 case,
                            after the change it will become t1_t1_t2_t2_t3. */
                          int lastIndexOfTopic = topicList.lastIndexOf(topic);
                          if (lastIndexOfTopic >= 0) {
                              templateList.add(lastIndexOfTopic + 1,
                                      templateInfo);
                              topicList.add(lastIndexOfTopic + 1, topic);
                          } else {
                              // A topic seen for the first time goes at the end. A known topic
                              // with no kept templates yet goes before the nearest later-seen
                              // topic that is already present.
                              if (index < 0) {
                                  templateList.add(templateInfo);
                                  topicList.add(topic);
                              } else {
                                  // keep the topic order: insert before the next known topic
                                  // already in the list, or append if there is none
                                  int topicIndex = 0;
                                  // Example: allKindOfTopicList is [A,B,C] and topicList is [C]. A
                                  // B template has index 1, so the scan checks C at topicIndex 2,
                                  // finds it at 0 and inserts there, giving [B,C]. If no later
                                  // topic is present, the loop runs out with topicIndex equal to
                                  // the list size and the template is appended.
                                  for (topicIndex = index + 1; topicIndex < allKindOfTopicList.size(); topicIndex++) {
                                      int storageInsertIndex = topicList.indexOf(
                                              allKindOfTopicList.get(topicIndex));
                                      if(storageInsertIndex >= 0) {
                                          templateList.add(storageInsertIndex,
                                                  templateInfo);
                                          topicList.add(storageInsertIndex, topic);
                                          break;
                                      }
                                  }
                                  if (topicIndex == allKindOfTopicList.size()) {
                                      templateList.add(templateInfo);
                                      topicList.add(topic);
                                  }
                              }
                          }
                      }
                  }
              }
          }
      }

      File magazine = TemplateJSONParser.getExternalMagazine(context,
              "Magazine");
      
      if (magazine != null) {
          Log.e("Mike", "[TopicTemplatesUtils] getTopicTemplates from sdcard imageCount: " + imageCount);
      }
      
      // Assets are read only for one or two images, unless an external Magazine folder exists, in
      // which case any count is tried. The path is built from the count, so 3 gives
      // Magazine/templates_3pics/templates.
      if (imageCount == 1 || imageCount == 2 || (magazine != null)) {
          JSONArray array = TemplateJSONParser.readAssetFile(
                  context,
                  "Magazine/templates_"
                          + imageCount + "pics"
                          + "/templates");
          int N = array.length();
          // Only the last entry of the array is taken, whichever source it comes from. With an
          // empty array j starts at -1, getJSONObject throws and the catch skips it.
          for (int j = N-1; j < N; j++) {
              try {
                  // Each entry is wrapped on its own, so a malformed entry is skipped without
                  // ending the method.
                  JSONObject obj = array.getJSONObject(j);
                  if (obj.has("topic")) {
                      String topic = obj.getString("topic");
                      if (topic != null && topic.length() > 0) {
                          // Asset topics join the same first-seen order as downloaded ones.
                          int index = allKindOfTopicList.indexOf(topic);
                          if (index < 0) allKindOfTopicList.add(topic);
                          
                          TemplateInfo templateInfo = new TemplateInfo(obj.getInt("id"), 
                                  "", 
                                  "",
                                  topic,
                                  imageCount,
                                  "asset",
                                  obj.getString("thumbnail"), 
                                  true, 
                                  null, 
                                  obj.getInt("width"), 
                                  obj.getInt("height"));
                          
                          
                          int lastIndexOfTopic = topicList.lastIndexOf(topic);
                          if(lastIndexOfTopic >=0){
                              templateList.add(lastIndexOfTopic+1, templateInfo);
                              topicList.add(lastIndexOfTopic+1, topic);
                          }else {
                              // keep the topic order: insert before the next known topic
                              // already in the list, or append if there is none
                              int topicIndex = 0;
                              // Same placement rule as for downloaded templates, using the topic's
                              // first-seen position.
                              if (index >= 0) {
                                  for (topicIndex = index + 1; topicIndex < allKindOfTopicList.size(); topicIndex++) {
                                      int storageInsertIndex = topicList.indexOf(
                                              allKindOfTopicList.get(topicIndex));
                                      if(storageInsertIndex >= 0) {
                                          templateList.add(storageInsertIndex,
                                                  templateInfo);
                                          topicList.add(storageInsertIndex, topic);
                                          break;
                                      }
                                  }
                                  if (topicIndex == allKindOfTopicList.size()) {
                                      templateList.add(templateInfo);
                                      topicList.add(topic);
                                  }
                              } else {
                                  // A topic seen for the first time here is appended.
                                  templateList.add(templateInfo);
                                  topicList.add(topic);
                              }
                          }
                      }
                  }
              } catch (Exception e) {
                  continue;
              }
          }
      }

      // The templates are not reordered by image count, since they all share the same count.
      TemplateInfo[] templates = new TemplateInfo[templateList.size()];
      templates = templateList.toArray(templates);
      return templates;
  }
  
  /**
   * Returns the localized name for the six known topic keys, matched case-sensitively; any other
   * topic, including null, is returned unchanged.
   */
  public static String getTopicString(Context context, String topic){
      String returnString = topic;
      if("Life".equals(topic)){
          returnString = context.getString(R.string.topic_life);
      }else if("Fashion".equals(topic)){
          returnString = context.getString(R.string.topic_fashion);
      }else if("CoverCharacter".equals(topic)){
          returnString = context.getString(R.string.topic_cover);
      }else if("Frame".equals(topic)){
          returnString = context.getString(R.string.topic_frame);
      }else if("PhotoInPhoto".equals(topic)){
          returnString = context.getString(R.string.topic_photo_in_photo);
      }else if("Wallpaper".equals(topic)){
          returnString = context.getString(R.string.topic_wallpaper);
      }
      return returnString;
  }
}

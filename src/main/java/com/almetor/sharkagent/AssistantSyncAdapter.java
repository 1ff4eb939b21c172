/*
 * Keeps a JSON copy of assistant conversation state for one user and device in pluggable storage
 * and syncs it with a server through a pluggable transport. Local writes are queued in an outbox
 * by enqueue and sent in order by flush. pull advances an event cursor, applying versioned entity
 * events or rebuilding from a server snapshot when sequence numbers jump; loadMessages and devices
 * fetch pages or lists directly. Each mutation copies the state, edits the copy and swaps it in
 * through commit only after storage saves it, so a thrown Failure leaves the in-memory state as it
 * was. Server replies are checked field by field, and a shape mismatch fails with
 * INVALID_RESPONSE.
 */
package com.almetor.sharkagent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AssistantSyncAdapter {
  /**
   * Only these command types may be queued; enqueue rejects anything else with
   * UNSUPPORTED_COMMAND.
   */
  private static final Set<String> WRITES = new HashSet<>(Arrays.asList("message.append", "message.delete", "task.submit", "task.cancel"));
  private final Storage storage;
  private final Transport transport;
  /**
   * Last committed state; it is replaced whole by commit and never edited in place.
   */
  private JSONObject state;
  /**
   * A null from load means nothing was saved yet, which triggers first-run setup.
   */
  interface Storage { String load() throws Exception; void save(String v) throws Exception; }
  /**
   * The transport receives the full envelope and may throw Failure to report its own code.
   */
  interface Transport { JSONObject request(JSONObject envelope) throws Exception; }
  /**
   * The code doubles as the exception message.
   */
  static final class Failure extends Exception { final String code; Failure(String code){super(code);this.code=code;} }
  AssistantSyncAdapter(String userId, String deviceId, Storage storage, Transport transport) throws Exception {
    validateId(userId); validateId(deviceId); this.storage=storage; this.transport=transport; String raw=storage.load();
    // First run: build a version 2 state scoped to this user and device, with cursor 0 and empty
    // outbox and rejected lists.
    if(raw==null){state=new JSONObject().put("version",2).put("scope",new JSONObject().put("userId",userId).put("deviceId",deviceId)).put("cursor",0).put("outbox",new JSONArray()).put("rejected",new JSONArray());
      // The entity maps start empty and the fresh state is saved at once, so the next construction
      // takes the else branch.
      for(String k:Arrays.asList("messages","tasks","devices","effects","conversations"))state.put(k,new JSONObject()); commit(state);} else {
      // The cap of 16*1024*1024 = 16,777,216 UTF-8 bytes matches the one commit enforces; text
      // that does not parse as a JSON object becomes CLIENT_STATE_INVALID.
      if(raw.getBytes(StandardCharsets.UTF_8).length>16*1024*1024)throw new Failure("CLIENT_STORAGE_LIMIT"); try{state=new JSONObject(raw);}catch(Exception e){throw new Failure("CLIENT_STATE_INVALID");}
      // State saved for another user or device is refused rather than reused.
      JSONObject scope=state.getJSONObject("scope"); if(!userId.equals(scope.optString("userId"))||!deviceId.equals(scope.optString("deviceId")))throw new Failure("CLIENT_SCOPE_MISMATCH");
      // structural checks on the stored state; each throws if the field is missing or malformed
      if(state.optInt("version")!=2)throw new Failure("CLIENT_MIGRATION_REQUIRED"); state.getJSONArray("outbox"); state.getJSONArray("rejected"); number(state,"cursor");}
  }
  /**
   * Returns a deep copy made by reserializing, so callers cannot change the live state.
   */
  synchronized JSONObject snapshot() throws Exception { return copy(state); }
  private JSONObject copy(JSONObject v)throws Exception{return new JSONObject(v.toString());}
  /**
   * The new state becomes current only after save returns, so a failed save keeps the old state in
   * memory.
   */
  private void commit(JSONObject next)throws Exception{String text=next.toString(); if(text.getBytes(StandardCharsets.UTF_8).length>16*1024*1024)throw new Failure("CLIENT_STORAGE_LIMIT"); storage.save(text); state=next;}
  /**
   * task.submit payloads are checked with succeeded=false, which forbids a replyMessageId. The
   * outbox holds at most 100 commands, so the 101st enqueue fails with OUTBOX_FULL.
   */
  synchronized void enqueue(String type,JSONObject payload)throws Exception{if(!WRITES.contains(type))throw new Failure("UNSUPPORTED_COMMAND"); if("task.submit".equals(type))validateChatTask(payload,false); JSONObject next=copy(state); JSONArray o=next.getJSONArray("outbox"); if(o.length()>=100)throw new Failure("OUTBOX_FULL");
    // The random id is stored with the command, so every resend of it by flush uses the same
    // commandId.
    o.put(new JSONObject().put("commandId",UUID.randomUUID().toString()).put("type",type).put("payload",copy(payload))); commit(next);}
  private JSONObject envelope(String type,JSONObject payload,String id)throws Exception{return new JSONObject().put("version",2).put("commandId",id).put("type",type).put("payload",payload);}
  /**
   * Failures raised by the transport keep their code; any other exception becomes NETWORK_ERROR.
   */
  private JSONObject exchange(JSONObject req)throws Exception{JSONObject r; try{r=transport.request(req);}catch(Failure e){throw e;}catch(Exception e){throw new Failure("NETWORK_ERROR");}
    // Only a JSON boolean ok counts as well formed; callers read data or error themselves.
    if(r==null||!(r.opt("ok") instanceof Boolean))throw new Failure("INVALID_RESPONSE"); return r;}
  /**
   * Used for read-only calls, each with a new command id; ok=false becomes a Failure with the
   * server's checked code.
   */
  private JSONObject read(String type,JSONObject payload)throws Exception{JSONObject r=exchange(envelope(type,payload,UUID.randomUUID().toString())); if(!r.getBoolean("ok"))throw new Failure(errorCode(r)); return r.getJSONObject("data");}
  /**
   * The code must be 1 to 64 characters starting with an upper-case letter, so RATE_LIMITED passes
   * and rateLimited fails; a non-boolean retryable also makes the reply invalid.
   */
  private String errorCode(JSONObject response)throws Exception{JSONObject e=response.getJSONObject("error");String code=e.optString("code"); if(!code.matches("[A-Z][A-Z0-9_]{0,63}")||!(e.opt("retryable") instanceof Boolean))throw new Failure("INVALID_RESPONSE");return code;}
  // sends queued commands in order; retryable errors stop the flush, others move the command to "rejected"
  synchronized void flush()throws Exception{while(state.getJSONArray("outbox").length()>0){JSONObject cmd=state.getJSONArray("outbox").getJSONObject(0); JSONObject r=exchange(envelope(cmd.getString("type"),cmd.getJSONObject("payload"),cmd.getString("commandId")));
      // A non-retryable error copies the command into rejected with its code; when rejected
      // already holds 100 entries the command stays queued instead.
      JSONObject next=copy(state); if(!r.getBoolean("ok")){String code=errorCode(r); if(r.getJSONObject("error").getBoolean("retryable"))throw new Failure(code); JSONArray rej=next.getJSONArray("rejected"); if(rej.length()>=100)throw new Failure("REJECTED_FULL"); rej.put(copy(cmd).put("code",code));}
      // A successful append whose data says the message is deleted is applied as a message update,
      // which also purges matching appends; each command commits on its own, so earlier progress
      // survives a later failure.
      next.getJSONArray("outbox").remove(0); JSONObject del=r.optJSONObject("data"); if(r.getBoolean("ok")&&"message.append".equals(cmd.getString("type"))&&del!=null&&del.optBoolean("deleted",false))applySnapshotEntity(next,"message.updated",del.getString("messageId"),del); commit(next);}}
  /**
   * afterMsgSeq must be zero or more and limit 1 to 200.
   */
  synchronized JSONObject loadMessages(String conversationId,long afterMsgSeq,int limit)throws Exception{validateId(conversationId); if(afterMsgSeq<0||limit<1||limit>200)throw new Failure("INVALID_INPUT");
    // The server may return fewer rows than limit but not more.
    JSONObject r=read("messages.list",new JSONObject().put("conversationId",conversationId).put("afterMsgSeq",afterMsgSeq).put("limit",limit)); JSONArray rows=r.getJSONArray("items"); if(rows.length()>limit||!(r.opt("hasMore") instanceof Boolean))throw new Failure("INVALID_RESPONSE");
    // Rows must belong to the requested conversation with strictly rising msgSeq above
    // afterMsgSeq: after 10, seqs 11, 14, 20 pass but 11, 11 fails. Each row is merged by version
    // through apply.
    JSONObject next=copy(state); long expected=afterMsgSeq; for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i); long seq=number(row,"msgSeq"); if(!conversationId.equals(row.getString("conversationId"))||seq<=expected)throw new Failure("INVALID_RESPONSE"); expected=seq; applySnapshotEntity(next,"message.updated",row.getString("messageId"),row);}
    // nextCursor must equal the last seq, or afterMsgSeq when no rows came, and hasMore on an
    // empty page is rejected because paging on it would make no progress.
    if(expected!=number(r,"nextCursor")||r.getBoolean("hasMore")&&rows.length()==0)throw new Failure("INVALID_RESPONSE"); commit(next); return new JSONObject().put("nextCursor",expected).put("hasMore",r.getBoolean("hasMore"));}
  // pulls at most 100 pages; a gap in event sequence numbers falls back to a full snapshot
  synchronized void pull()throws Exception{for(int i=0;i<100;i++){JSONObject data=read("sync.pull",new JSONObject().put("after",number(state,"cursor")).put("limit",100)); if(data.optBoolean("snapshotRequired",false)){restoreSnapshot();continue;}
      JSONArray events=data.getJSONArray("events"); if(events.length()>100)throw new Failure("INVALID_RESPONSE"); JSONObject next=copy(state); long expected=number(next,"cursor"); boolean snapshot=false;
      // Events must be contiguous: with cursor 7, seqs 8, 9, 10 apply in turn, but 8, 10 stops at
      // 10, drops the partial copy and reloads the snapshot.
      for(int j=0;j<events.length();j++){JSONObject e=events.getJSONObject(j); if(number(e,"seq")!=expected+1){restoreSnapshot();snapshot=true;break;} apply(next,e); expected++; next.put("cursor",expected);}
      // The server cursor must match the last seq applied; a page commits whole, and pull returns
      // once hasMore is false or after 100 rounds.
      if(snapshot)continue; if(expected!=number(data,"cursor")||!(data.opt("hasMore") instanceof Boolean)||(data.getBoolean("hasMore")&&events.length()==0))throw new Failure("INVALID_RESPONSE"); commit(next); if(!data.getBoolean("hasMore"))return;}}
  /**
   * The data here is an array, so the ok check is done inline instead of through read.
   */
  synchronized JSONArray devices()throws Exception{JSONObject r=exchange(envelope("devices.list",new JSONObject(),UUID.randomUUID().toString())); if(!r.getBoolean("ok"))throw new Failure(errorCode(r));
    JSONArray devices=r.getJSONArray("data"); if(devices.length()>200)throw new Failure("INVALID_RESPONSE"); JSONObject next=copy(state); JSONObject rows=new JSONObject();
    // Each device needs a valid id and a kind of PHONE, DESKTOP or WEB; a repeated id keeps the
    // later row.
    for(int i=0;i<devices.length();i++){JSONObject d=devices.getJSONObject(i); String id=d.getString("deviceId"); validateId(id); if(!Arrays.asList("PHONE","DESKTOP","WEB").contains(d.optString("kind")))throw new Failure("INVALID_RESPONSE"); rows.put(id,copy(d));}
    // The devices map is replaced outright rather than merged by version, and the caller gets a
    // separate copy of the list.
    next.put("devices",rows); commit(next); return new JSONArray(devices.toString());}
  // applies an event if it is newer than the stored entity; a deletion at the same version also replaces it
  private void apply(JSONObject next,JSONObject e)throws Exception{String type=e.getString("type"),map,id=e.getString("entityId");validateId(id); switch(type){
    // Conversations have no event type; only snapshots and deletions change them.
    case "message.updated":map="messages";break; case "task.updated":map="tasks";break; case "device.updated":map="devices";break; case "effect.updated":map="effects";break; default:throw new Failure("UNSUPPORTED_EVENT");}
    // The event version must be at least 1 and equal data.version, and for messages, tasks and
    // devices the data's own id must equal entityId. Tasks use succeeded=true, so SUCCEEDED chat
    // tasks may carry a replyMessageId.
    JSONObject data=e.getJSONObject("data"); long ver=number(e,"version"); if(map.equals("tasks"))validateChatTask(data,true); if(map.equals("messages")&&data.has("provenance"))validateReplyProvenance(data); if(ver<1||number(data,"version")!=ver)throw new Failure("INVALID_RESPONSE"); String ownId=map.equals("messages")?"messageId":map.equals("tasks")?"taskId":map.equals("devices")?"deviceId":null; if(ownId!=null&&!id.equals(data.optString(ownId)))throw new Failure("INVALID_RESPONSE");
    // Stored version 3 against incoming 3 is kept, unless the incoming message is deleted, so a
    // deletion wins a version tie.
    JSONObject target=next.getJSONObject(map); JSONObject old=target.optJSONObject(id); if(old==null||(number(old,"version")<ver)||(map.equals("messages")&&data.optBoolean("deleted",false)&&number(old,"version")==ver)){target.put(id,copy(data)); if(map.equals("messages")&&data.optBoolean("deleted",false))forgetDeletedMessage(next,data);}}
  /**
   * Drops queued and rejected message.append commands for the deleted messageId, then sets that
   * conversation's title to a fixed string if the conversation is stored.
   */
  private void forgetDeletedMessage(JSONObject next,JSONObject message)throws Exception{for(String key:Arrays.asList("outbox","rejected")){JSONArray kept=new JSONArray();JSONArray rows=next.getJSONArray(key);for(int i=0;i<rows.length();i++){JSONObject x=rows.getJSONObject(i);JSONObject payload=x.optJSONObject("payload");if(!"message.append".equals(x.optString("type"))||payload==null||!message.getString("messageId").equals(payload.optString("messageId")))kept.put(x);}next.put(key,kept);}JSONObject c=next.getJSONObject("conversations").optJSONObject(message.getString("conversationId"));if(c!=null)c.put("title","对话");}
  /**
   * A snapshot older than the local cursor is refused, so the cursor never moves backwards.
   */
  private void restoreSnapshot()throws Exception{JSONObject s=read("snapshot.get",new JSONObject()); long seq=number(s,"seq"); if(seq<number(state,"cursor"))throw new Failure("INVALID_SNAPSHOT");
    // Entity maps are cleared, while scope, outbox and rejected carry over.
    JSONObject next=copy(state); for(String k:Arrays.asList("messages","tasks","devices","effects","conversations"))next.put(k,new JSONObject());
    JSONArray conversations=s.getJSONArray("conversations"); JSONObject recentMap=s.getJSONObject("recentMessages");
    // Every conversation needs a recentMessages array under its id; messages go through apply, so
    // the same checks hold.
    for(int i=0;i<conversations.length();i++){JSONObject c=conversations.getJSONObject(i);String cid=c.getString("conversationId");validateId(cid);next.getJSONObject("conversations").put(cid,copy(c));JSONArray rows=recentMap.optJSONArray(cid);if(rows==null)throw new Failure("INVALID_SNAPSHOT");for(int j=0;j<rows.length();j++){JSONObject m=rows.getJSONObject(j);applySnapshotEntity(next,"message.updated",m.getString("messageId"),m);}}
    // openTasks and devices must be present; effects below are optional and arrive wrapped with an
    // entityId.
    for(String[] pair:new String[][]{{"openTasks","task.updated","taskId"},{"devices","device.updated","deviceId"}}){JSONArray rows=s.getJSONArray(pair[0]);for(int i=0;i<rows.length();i++){JSONObject r=rows.getJSONObject(i);applySnapshotEntity(next,pair[1],r.getString(pair[2]),r);}}
    JSONArray effects=s.optJSONArray("effects");if(effects!=null)for(int i=0;i<effects.length();i++){JSONObject r=effects.getJSONObject(i);applySnapshotEntity(next,"effect.updated",r.getString("entityId"),r.getJSONObject("data"));}
    // The rebuilt state commits immediately, before pull reads another page.
    next.put("cursor",seq); commit(next);}
  /**
   * Wraps a bare entity as an event carrying its own version, so snapshot rows and fetched
   * messages share apply's checks and version rule.
   */
  private void applySnapshotEntity(JSONObject next,String type,String id,JSONObject data)throws Exception{apply(next,new JSONObject().put("type",type).put("entityId",id).put("version",data.getLong("version")).put("data",data));}
  /**
   * Ids are 1 to 128 characters: a letter or digit, then letters, digits, underscore, dot, colon
   * or hyphen.
   */
  private static void validateId(String v)throws Failure{if(v==null||!v.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"))throw new Failure("INVALID_INPUT");}
  // requires exactly the given keys
  private static void fields(JSONObject o,String...names)throws Failure{Set<String>allowed=new HashSet<>(Arrays.asList(names));if(o==null||o.length()!=allowed.size())throw new Failure("INVALID_RESPONSE");Iterator<String>keys=o.keys();while(keys.hasNext())if(!allowed.contains(keys.next()))throw new Failure("INVALID_RESPONSE");}
  /**
   * Same pattern as validateId, but non-strings and bad ids fail as INVALID_RESPONSE.
   */
  private static void responseId(JSONObject o,String key)throws Failure{Object v=o.opt(key);if(!(v instanceof String)||!((String)v).matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"))throw new Failure("INVALID_RESPONSE");}
  /**
   * A chat.turn task needs instruction chat.turn and inputs holding only a valid userMessageId;
   * other kinds may not have inputs. A replyMessageId is allowed only on a SUCCEEDED chat task
   * from the server, as reply: plus 64 lowercase hex digits.
   */
  private static void validateChatTask(JSONObject t,boolean succeeded)throws Exception{boolean chat=
    "chat.turn".equals(t.optString("kind")); if(chat){if(!"chat.turn".equals(t.optString("instruction")))throw new Failure("INVALID_RESPONSE");JSONObject i=t.optJSONObject("inputs");fields(i,"userMessageId");responseId(i,"userMessageId");
    }else if(t.has("inputs"))throw new Failure("INVALID_RESPONSE"); if(t.has("replyMessageId")){responseId(t,"replyMessageId");if(!succeeded||!chat||!"SUCCEEDED".equals(t.optString("state"))||!t.getString("replyMessageId").matches("reply:[a-f0-9]{64}"))throw new Failure("INVALID_RESPONSE");}}
  /**
   * Provenance must hold exactly taskId, runId, userMessageId and executor, on an assistant
   * message with a reply: id. A DEVICE executor must name the device that created the message;
   * otherwise it must be CLOUD with a null deviceId and the message created by SERVICE.
   */
  private static void validateReplyProvenance(JSONObject m)throws Exception{JSONObject p=m.optJSONObject("provenance");fields(p,"taskId","runId","userMessageId","executor");if(!m.optString("messageId").matches("reply:[a-f0-9]{64}"))throw new Failure("INVALID_RESPONSE");for(String k:Arrays.asList("taskId","runId","userMessageId"))responseId(p,k);JSONObject e=p.optJSONObject("executor");fields(e,"kind","deviceId");if(!"assistant".equals(m.optString("role")))throw new Failure("INVALID_RESPONSE");if("DEVICE".equals(e.optString("kind"))){responseId(e,"deviceId");if(!e.getString("deviceId").equals(m.optString("createdBy")))throw new Failure("INVALID_RESPONSE");}else if(!"CLOUD".equals(e.optString("kind"))||!e.isNull("deviceId")||!"SERVICE".equals(m.optString("createdBy")))throw new Failure("INVALID_RESPONSE");}
  // non-negative integer no larger than the largest exactly representable double integer (2^53 - 1)
  private static long number(JSONObject o,String key)throws Exception{Object v=o.opt(key);if(!(v instanceof Number))throw new Failure("INVALID_RESPONSE");double n=((Number)v).doubleValue();if(!Double.isFinite(n)||n<0||n!=Math.floor(n)||n>9007199254740991d)throw new Failure("INVALID_RESPONSE");return ((Number)v).longValue();}
}

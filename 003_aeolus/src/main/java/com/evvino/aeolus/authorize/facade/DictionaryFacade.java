/*
 * Serves HTTP endpoints over the T_SYS_DICT table, which holds dictionary items arranged in trees
 * through a PID parent link, a LEVEL_CODE path and a DICT_TYPE shared by all items of one tree. A
 * child's level code begins with its parent's code, so subtrees are found by prefix matching and
 * ordering by LEVEL_CODE puts each parent before its descendants. Adding and moving items derive a
 * new level code from the parent's code and the largest existing sibling code, and moving also
 * rewrites the codes and types of the moved item's descendants. The two tree endpoints load a
 * subtree in level-code order and nest each row under its parent. setActiveRecordDAO must be
 * called before any endpoint, since every method reads the DAO field.
 */
package com.evvino.aeolus.authorize.facade;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.authorize.common.DataBaseID;
import com.evvino.aeolus.authorize.utlis.GenerateCodeUtils;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.Random;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.validate.RecordValidator;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ValidateException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ClassName: DictionaryFacade
 * @Description:数据字典服务接口
 */
@Path(value="/dict",desc="数据字典服务接口")
public class DictionaryFacade
{
  /**
   * Marks a request for top-level items; getChildren compares the path value with the same literal
   * "_" instead of this constant.
   */
  protected static final String NULL_PARENT_ID_STRING = "_";
  
  private static Logger logger = LoggerFactory.getLogger(DictionaryFacade.class);
  
  /**
   * Injected through setActiveRecordDAO; it stays null until then, and every endpoint dereferences
   * it.
   */
  protected ActiveRecordDAO activeRecordDAO = null;
  /**
   * Created on the first getNextType call and shared by all later calls; it holds the last tree
   * type handed out.
   */
  protected AtomicLong typeCount = null;
  
  /**
   * Synchronized so the one-time seeding and the increment happen together. The database maximum
   * is read only on the first call, and later values come from memory. With no existing type the
   * counter starts at 0 and the first result is 1; with a stored maximum of "7" the result is 8. A
   * non-numeric maximum makes Long.valueOf throw NumberFormatException.
   */
  protected synchronized long getNextType()
    throws DAOException
  {
    if (typeCount == null)
    {
      String max = (String)activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).getOne("Dictionary.getMaxDictType");
      if (StringUtils.isEmpty(max)) {
        typeCount = new AtomicLong();
      } else {
        typeCount = new AtomicLong(Long.valueOf(max).longValue());
      }
    }
    return typeCount.incrementAndGet();
  }
  
  /**
   * "_" returns the items with no parent, and any other value returns the items whose PID equals
   * it. Both lists are sorted by LEVEL_CODE, so siblings come back in code order.
   */
  @Path(value="children/{pid}",desc = "获取指定父项下的所有一级子数据字典项")
  @HttpMethod("GET")
  public List<Record<String, Object>> getChildren(@PathParam("pid") String parentID)
    throws FacadeException
  {
    logger.debug(LogUtils.format("获取指定父项下的所有一级子数据字典项", new Object[] { parentID }));
    if (StringUtils.equals("_", parentID)) {
      return 
        activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
      	.table("T_SYS_DICT")
      	.setCondition("AND", "PID IS NULL")
      	.addSortOrder("LEVEL_CODE", "ASC").list(null);
    }
    // The column name PARENT_ID is the key that the #{PARENT_ID} placeholder in the condition
    // binds to.
    Record<String, Object> param = new RecordImpl<String, Object>();
    param.setColumn("PARENT_ID", parentID);
    return 
      activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
      .table("T_SYS_DICT")
      .setCondition("AND", "PID = #{PARENT_ID}")
      .addSortOrder("LEVEL_CODE", "ASC").list(param);
  }
  
  /**
   * The request's record is the search condition and its page request selects the page. Sorting by
   * DICT_TYPE first keeps each tree's items together, then ORDER_KEY and LEVEL_CODE order them
   * within a tree.
   */
  @Path(value="",desc = "获取符合搜索条件的数据字典信息分页封装")
  @HttpMethod("GET")
  public Page<Record<String, Object>> getDictsPage(AeolusData data)
    throws FacadeException
  {
    logger.debug(LogUtils.format("获取符合搜索条件的数据字典信息分页封装", new Object[] { data }));
    Pageable pageable = data.getPageRequest();
    Record<String, Object> condition = data.getRecord();
    return 
      activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
      .table("T_SYS_DICT")
      .addSortOrder("DICT_TYPE", "ASC")
      .addSortOrder("ORDER_KEY", "ASC")
      .addSortOrder("LEVEL_CODE", "ASC").page(pageable, condition);
  }
  
  @Path(value="/{id}",desc = "获取指定ID对应的数据字典信息")
  @HttpMethod("GET")
  public Record<String, Object> getDictionary(@PathParam("id") String dictID)
    throws FacadeException
  {
    logger.debug(LogUtils.format("获取指定ID对应的数据字典信息", new Object[] { dictID }));
    return 
      activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
      .table("T_SYS_DICT")
      .get(dictID);
  }
  
  /**
   * Creates an item with a new UUID. A parent ID makes it a child in that parent's tree, and a
   * missing parent ID makes it the root of a new tree with a fresh type.
   */
  @Path(value="",desc = "增加数据字典")
  @HttpMethod("POST")
  public void addDictionary(AeolusData data)
    throws FacadeException
  {
    logger.debug(LogUtils.format("增加数据字典", new Object[] { data }));
    Record<String, Object> dict = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_DICT");
    
    // These placeholder values are set before validation so required columns pass the validator.
    // They also overwrite any values the client sent for these columns. DICT_TYPE and LEVEL_CODE
    // are replaced with real values further down.
    dict.setColumn("DICT_ID", Random.generateUUID());
    dict.setColumn("IS_READ_ONLY", Integer.valueOf(0));
    dict.setColumn("DICT_TYPE", Integer.valueOf(0));
    dict.setColumn("LEVEL_CODE", "----");
    
    RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_DICT", dict);
    
    String parentID = dict.getString("PID");
    String parentCode = null;
    Record<String, Object> parent;
    // A child inherits its parent's DICT_TYPE, which keeps one type for every item of a tree.
    if (parentID != null)
    {
      parent = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_DICT").get(parentID);
      if (CollectionUtils.isEmpty(parent))
      {
        logger.error(LogUtils.format("增加数据字典对象失败,输入的父数据字典不存在!", new Object[0]));
        // A parent ID that matches no row stops the insert before anything is written.
        throw new ValidateException("AUTH-1016");
      }
      parentCode = parent.getString("LEVEL_CODE");
      dict.setColumn("DICT_TYPE", parent.getColumn("DICT_TYPE"));
    }
    else
    {
      dict.setColumn("DICT_TYPE", getNextType());
    }
    // Looks up the largest level code among the new item's future siblings; for a root item the
    // parent ID passed here is null.
    String maxChildrenCode = (String)activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID())
    		.getOne("Dictionary.getMaxChildrenCode", parentID);
    // The parent's code (null for a root) and the current largest sibling code yield the new
    // item's code; 1000 and 8 are passed through unchanged.
    String levelCode = GenerateCodeUtils.generateNextCode(parentCode, maxChildrenCode, 1000, 8);
    dict.setColumn("LEVEL_CODE", levelCode);
    activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_DICT").save(dict);
  }
  
  /**
   * Updates an item from the request. Level code, type and read-only flag cannot be set by the
   * client, and they change only when the item moves to another parent.
   */
  @Path(value="modify",desc = "修改数据字典")
  @HttpMethod("POST")
  public void modifyDictionary(AeolusData data)
    throws FacadeException
  {
    logger.debug(LogUtils.format("修改数据字典", new Object[] { data }));
    
    Record<String, Object> dict = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_DICT");
    // Removing these columns keeps the client from overwriting them; when the parent does not
    // change, the final modify leaves them as stored.
    dict.remove("LEVEL_CODE");
    dict.remove("DICT_TYPE");
    dict.remove("IS_READ_ONLY");
    
    String dictID = dict.getString("DICT_ID");
    if (StringUtils.isEmpty(dictID))
    {
      logger.error(LogUtils.format("修改数据字典对象失败,数据字典对象不存在!", new Object[0]));
      throw new ValidateException("AUTH-1017");
    }
    Record<String, Object> oldDict = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_DICT").get(dictID);
    if (CollectionUtils.isEmpty(oldDict))
    {
      logger.error(LogUtils.format("修改数据字典对象失败,数据字典对象不存在!", new Object[0]));
      throw new ValidateException("AUTH-1017");
    }
    // A null PID in the request means the item becomes a top-level item.
    String parentID = dict.getString("PID");
    
    String parentCode = null;
    Record<String, Object> parent;
    // The parent is checked before the read-only flag, so a missing parent reports AUTH-1016 even
    // for a read-only item.
    if (parentID != null)
    {
      parent = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_DICT").get(parentID);
      if (CollectionUtils.isEmpty(parent))
      {
        logger.error(LogUtils.format("修改数据字典对象失败,输入的父数据字典不存在!", new Object[0]));
        throw new ValidateException("AUTH-1016");
      }
      parentCode = parent.getString("LEVEL_CODE");
      dict.setColumn("DICT_TYPE", parent.getColumn("DICT_TYPE"));
    }
    // The read-only check uses the stored row, because the flag was removed from the request.
    Integer flag = oldDict.getInteger("IS_READ_ONLY");
    if ((flag != null) && (1 == flag.intValue()))
    {
      logger.error(LogUtils.format("修改数据字典对象失败,不允许修改只读字典数据!", new Object[0]));
      throw new ValidateException("AUTH-1020");
    }
    String oldParentID = oldDict.getString("PID");
    // Codes and types are recomputed only when the parent actually changes; otherwise only the
    // ordinary columns are written.
    if (!StringUtils.equals(oldParentID, parentID))
    {
      if (StringUtils.equals(dictID, parentID))
      {
        logger.error(LogUtils.format("修改数据字典对象失败,不允许将自己设定为父数据字典!", new Object[0]));
        throw new ValidateException("AUTH-1018");
      }
      String oldCode = oldDict.getString("LEVEL_CODE");
      // The new code is chosen among the siblings under the new parent, before the item joins them.
      String maxChildrenCode = (String)activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID())
      		.getOne("Dictionary.getMaxChildrenCode", parentID);
      if (parentID != null)
      {
        // A new parent whose code starts with the item's old code lies in the item's own subtree,
        // so the move would create a cycle. For example, old code "0101" and parent code "010103"
        // are rejected.
        if (StringUtils.startsWith(parentCode, oldCode))
        {
          logger.error(LogUtils.format("修改数据字典对象失败,不允许将子孙数据字典设置为父数据字典!", new Object[0]));
          throw new ValidateException("AUTH-1019");
        }
      }
      else
      {
    	// Moving to the top level runs this statement for the item and gives it a fresh tree type
    	// from getNextType, since it now starts its own tree.
    	activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).update("Dictionary.modifyNullParentID", dictID);
        dict.setColumn("DICT_TYPE", getNextType());
      }
      // Built from the new parent's code (null at the top level) and the sibling maximum read
      // before the move.
      String newCode = GenerateCodeUtils.generateNextCode(parentCode, maxChildrenCode, 1000, 8);
      dict.setColumn("LEVEL_CODE", newCode);
      
      // Loads the rows matched by the old level code. Each one has its old code prefix swapped for
      // the new one by getNewCode and takes the item's new DICT_TYPE, so the whole subtree follows
      // the move.
      List<Record<String, Object>> children = 
        activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID())
        .selectList("Dictionary.getChildrenByLevelCode", new Object[] { oldCode });
      if (!CollectionUtils.isEmpty(children))
      {
        String lc = null;
        for (Record<String, Object> r : children)
        {
          lc = r.getString("LEVEL_CODE");
          lc = GenerateCodeUtils.getNewCode(lc, oldCode, newCode);
          r.setColumn("DICT_TYPE", dict.getColumn("DICT_TYPE"));
          r.setColumn("LEVEL_CODE", lc);
          activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).update("Dictionary.modifyLevelCodeAndTypeByID", r);
        }
      }
    }
    // Writes the remaining request columns, plus the new LEVEL_CODE and DICT_TYPE when the parent
    // changed.
    activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_DICT").modify(dict);
  }
  
  /**
   * Takes comma-separated IDs. Unknown IDs are skipped, and an empty string yields no work. A
   * read-only item throws, but IDs earlier in the list have already been passed to the delete
   * statement by then.
   */
  @Path(value="remove/{dids}",desc = "删除数据字典对象")
  @Service
  public void removeDictionaries(@PathParam("dids") String dids)
    throws FacadeException
  {
    logger.debug(LogUtils.format("删除数据字典对象!", new Object[] { dids }));
    String[] dictIDs = StringUtils.split(dids, ",");
    Record<String, Object> dict = null;
    Integer flag = null;
    for (String dictID : dictIDs)
    {
      dict = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_DICT").get(dictID);
      if (!CollectionUtils.isEmpty(dict))
      {
        flag = dict.getInteger("IS_READ_ONLY");
        if ((flag != null) && (1 == flag.intValue()))
        {
          logger.error(LogUtils.format("删除数据字典对象失败,不允许删除只读字典数据!", new Object[0]));
          throw new ValidateException("AUTH-1020");
        }
        // Deletion is keyed on the item's level code instead of its ID, through the named
        // statement.
        activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).delete("Dictionary.removeDictsByLevelCode", new Object[] { dict.getString("LEVEL_CODE") });
      }
    }
  }
  
  /**
   * Uses the DAO's default data source, unlike the administrative endpoints above. It returns the
   * items of one type under one parent, ordered by ORDER_KEY.
   */
  @Path(value="list/{type}/{pid}",desc = "获取指定类型下指定父节点的所有数据字典子节点列表")
  @HttpMethod("GET")
  @Permission(Level.Authenticated)
  public List<Record<String, Object>> getDictList(@PathParam("type") String type, @PathParam("pid") String pid, AeolusData data)
    throws FacadeException
  {
    logger.debug(LogUtils.format("获取指定类型下指定父节点的所有数据字典子节点列表", new Object[] { type, pid }));
    return 
      activeRecordDAO.auto().table("T_SYS_DICT")
      .setCondition("AND", "DICT_TYPE = #{type}")
      .setCondition("AND", "PID=#{pid}")
      .addSortOrder("ORDER_KEY", "ASC")
      .list(new RecordImpl().setColumn("type", type).setColumn("pid", pid));
  }
  
  /**
   * Returns every item of the type, the tree's root included, ordered by ORDER_KEY.
   */
  @Path(value="list/{type}",desc = "获取指定类型下所有数据字典子节点列表(包含父节点)")
  @HttpMethod("GET")
  @Permission(Level.Authenticated)
  public List<Record<String, Object>> getDictList(@PathParam("type") String type, AeolusData data)
    throws FacadeException
  {
    logger.debug(LogUtils.format("获取指定类型下所有数据字典子节点列表(包含父节点)", new Object[] { type }));
    return 
      activeRecordDAO.auto().table("T_SYS_DICT")
      .setCondition("AND", "DICT_TYPE = #{type}")
      .addSortOrder("ORDER_KEY", "ASC").list(new RecordImpl().setColumn("type", type));
  }
  
  /**
   * Finds the item whose DICT_ID is pid within the type, then nests its whole subtree. The item
   * itself is not in the result; its direct children form the returned list.
   */
  @Path(value="tree/{type}/{pid}",desc = "获取指定类型下指定父节点下的字典树形数")
  @HttpMethod("GET")
  @Permission(Level.Authenticated)
  public List<Record<String, Object>> getDictTree(@PathParam("type") String type, @PathParam("pid") String parentID, AeolusData data)
    throws FacadeException
  {
    logger.debug(LogUtils.format("获取指定类型下指定父节点下的字典树形数", new Object[] { type, parentID, data }));
    
    Record<String, Object> rootDict = activeRecordDAO.auto()
    		.table("T_SYS_DICT")
    		.setCondition("AND", "DICT_TYPE = #{type}")
      		.setCondition("AND", "DICT_ID=#{pid}").get(new RecordImpl().setColumn("type", type).setColumn("pid", parentID));
    List<Record<String, Object>> roots = new LinkedList<Record<String, Object>>();
    if (CollectionUtils.isEmpty(rootDict)) {
      return roots;
    }
    String pcode = rootDict.getString("LEVEL_CODE");
    
    // In LIKE, '_' matches exactly one character, so pcode + "_%" matches codes longer than pcode
    // and excludes the starting item. Ordering by LEVEL_CODE puts a parent before its descendants,
    // so each parent is already in idMap when its children arrive.
    List<Record<String, Object>> dicts = activeRecordDAO.auto().table("T_SYS_DICT")
      .setCondition("AND", new StringBuilder().append("LEVEL_CODE LIKE '").append(pcode).append("_%'").toString()).addSortOrder("LEVEL_CODE", "ASC").list(
      null);
    if (CollectionUtils.isEmpty(dicts)) {
      return roots;
    }
    // Maps DICT_ID to the output node built for that row, so later rows can find their parent
    // node.
    Map<String, Record<String, Object>> idMap = new HashMap<String, Record<String, Object>>();
    
    String pid = null;
    String id = null;
    String name = null;
    String value = null;
    
    Record<String, Object> child = null;
    Record<String, Object> parent = null;
    Record<String, Object> root = null;
    for (Record<String, Object> dict : dicts)
    {
      id = dict.getString("DICT_ID");
      pid = dict.getString("PID");
      
      name = dict.getString("DICT_TEXT");
      value = dict.getString("DICT_VALUE");
      if (StringUtils.equals(pid, parentID))
      {
        root = new RecordImpl<String, Object>();
        // Each output node exposes DICT_VALUE as id, DICT_TEXT as text, the row ID as dict_id and
        // the full row as attributes.
        root.setColumn("id", value);
        root.setColumn("attributes", dict);
        root.setColumn("text", name);
        root.setColumn("dict_id", id);
        idMap.put(id, root);
        roots.add(root);
      }
      else
      {
        child = new RecordImpl<String, Object>();
        child.setColumn("id", value);
        child.setColumn("text", name);
        child.setColumn("dict_id", id);
        child.setColumn("attributes", dict);
        parent = (Record)idMap.get(pid);
        // A child is registered even when its parent node is missing, but it is then left out of
        // the result along with anything nested under it.
        idMap.put(id, child);
        if (!CollectionUtils.isEmpty(parent))
        {
          List<Record<String, Object>> children = (List)parent.get("children");
          // A parent's children list is created when its first child arrives and is set back on
          // the node each time.
          if (children == null) {
            children = new LinkedList();
          }
          children.add(child);
          parent.setColumn("children", children);
        }
      }
    }
    return roots;
  }
  
  /**
   * Starts from the item of the type that has no parent and nests all rows matched by its level
   * code prefix.
   */
  @Path(value="tree/{type}",desc = "获取指定类型下指定父节点下的字典树形数")
  @HttpMethod("GET")
  @Permission(Level.Authenticated)
  public List<Record<String, Object>> getDictTree(@PathParam("type") String type, AeolusData data)
    throws FacadeException
  {
    logger.debug(LogUtils.format("获取指定类型下指定父节点下的字典树形数", new Object[] { type, data }));
    
    Record<String, Object> rootDict = 
      activeRecordDAO.auto().table("T_SYS_DICT").
      setCondition("AND", "DICT_TYPE = #{type}").
      setCondition("AND", "PID IS NULL").
      get(new RecordImpl().setColumn("type", type));
    List<Record<String, Object>> roots = new LinkedList<Record<String, Object>>();
    if (CollectionUtils.isEmpty(rootDict)) {
      return roots;
    }
    String pcode = rootDict.getString("LEVEL_CODE");
    // Rows whose PID equals the value read from this ID column become the top level of the result.
    String parentID = rootDict.getString("ID");
    
    // Without the extra '_', this pattern also matches the root's own code, so the root row is
    // among the loaded rows.
    List<Record<String, Object>> dicts = activeRecordDAO.auto().table("T_SYS_DICT")
      .setCondition("AND", new StringBuilder().append("LEVEL_CODE LIKE '").append(pcode).append("%'").toString()).addSortOrder("LEVEL_CODE", "ASC").list(
      null);
    if (CollectionUtils.isEmpty(dicts)) {
      return roots;
    }
    Map<String, Record<String, Object>> idMap = new HashMap<String, Record<String, Object>>();
    
    String pid = null;
    String id = null;
    String name = null;
    String value = null;
    
    Record<String, Object> child = null;
    Record<String, Object> parent = null;
    Record<String, Object> root = null;
    for (Record<String, Object> dict : dicts)
    {
      id = dict.getString("DICT_ID");
      pid = dict.getString("PID");
      
      name = dict.getString("DICT_TEXT");
      value = dict.getString("DICT_VALUE");
      if (StringUtils.equals(pid, parentID))
      {
        root = new RecordImpl<String, Object>();
        root.setColumn("id", value);
        root.setColumn("attributes", dict);
        root.setColumn("text", name);
        root.setColumn("dict_id", id);
        idMap.put(id, root);
        roots.add(root);
      }
      else
      {
        child = new RecordImpl<String, Object>();
        child.setColumn("id", value);
        child.setColumn("text", name);
        child.setColumn("dict_id", id);
        child.setColumn("attributes", dict);
        parent = (Record)idMap.get(pid);
        idMap.put(id, child);
        if (!CollectionUtils.isEmpty(parent))
        {
          List<Record<String, Object>> children = (List)parent.get("children");
          if (children == null) {
            children = new LinkedList();
          }
          children.add(child);
          parent.setColumn("children", children);
        }
      }
    }
    return roots;
  }
  
  /**
   * Must run before any endpoint; there is no other way to set the DAO.
   */
  public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO)
  {
    this.activeRecordDAO = activeRecordDAO;
  }
}

/*
 * Looks up TestImage rows either by example or all at once ordered by test_time.
 * findConditionImage adds an equality condition for each non-null field of the sample, counts
 * them, and combines them with AND. Both finders return an empty list for a null argument or after
 * a swallowed SQLException.
 */
package com.velnodor.suregna.db.dao;

import android.content.Context;

import com.velnodor.suregna.db.entity.TestImage;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TestImageDao extends BaseDao<TestImage> {

	public TestImageDao(Context context) {
		super(context, TestImage.class);
	}

	public List<TestImage> findConditionImage(TestImage condition) {
		List<TestImage> dbList = new ArrayList<TestImage>();
		QueryBuilder<TestImage, Integer> queryBuilder = daoOpe.queryBuilder();
		if (condition != null) {
			try {
				Where<TestImage, Integer> where = queryBuilder.where();
				// Counts the eq clauses so they can be joined afterwards, since ORMLite's and(n)
				// combines the last n clauses on the Where.
				int clauses = 0;
				//检测图片ID
				if(condition.getId() != null) {
					where.eq("id", condition.getId());
					clauses++;
				}
				// 图片名称
				if (condition.getImageName() != null) {
					where.eq("image_name", condition.getImageName());
					clauses++;
				}
				// 图片条形码
				if(condition.getImageBarcode() != null){
				    where.eq("image_barcode", condition.getImageBarcode());
				    clauses++;
				}
				// 图片数据
				if (condition.getImageData() != null) {
					where.eq("image_data", condition.getImageData());
					clauses++;
				}
				// 图片创建时间
				if (condition.getCreateTime() != null) {
					where.eq("create_time", condition.getCreateTime());
					clauses++;
				}
				// 图片更新时间
				if (condition.getUpdateTime() != null) {
					where.eq("update_time", condition.getUpdateTime());
					clauses++;
				}
				// 图片关联计划结果
				if (condition.getTestPlanResult() != null) {
					where.eq("plan_result_id", condition.getTestPlanResult());
					clauses++;
				}
				// 图片删除标识
				if(condition.getDelFlag() != null){
				    where.eq("del_flag", condition.getDelFlag());
				    clauses++;
				}
				// e.g. id and image_name set gives clauses 2 and id = ? AND image_name = ?; a
				// single clause needs no combining; with none, reset() drops the empty where so
				// all rows are queried.
				if (clauses > 1) {
					where.and(clauses);
				} else if (clauses == 0) {
					queryBuilder.reset();
				}
				// 生成查询语句
				PreparedQuery<TestImage> prepare = queryBuilder.prepare();
				dbList = daoOpe.query(prepare);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return dbList;
	}
	
	/**
	 * 根据检测时间升序查询全部图片, condition为空时返回空列表
	 */
	public List<TestImage> findImageOrderByTestTime(TestImage condition){
	    List<TestImage> dbList = new ArrayList<TestImage>();
        QueryBuilder<TestImage, Integer> queryBuilder = daoOpe.queryBuilder();
        // The condition's fields are not read; it only decides whether the query runs at all.
        if (condition != null) {
            try {
                // 根据检测时间升序排序
                queryBuilder.orderBy("test_time", true);
                PreparedQuery<TestImage> prepare = queryBuilder.prepare();
                dbList = daoOpe.query(prepare);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return dbList;
	}
	
	// 清空表并重置自增序号
	public void clear(){
		try {
			daoOpe.executeRaw("delete from TEST_IMAGE");
			daoOpe.executeRaw("update sqlite_sequence SET seq = 0 where name ='TEST_IMAGE'");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

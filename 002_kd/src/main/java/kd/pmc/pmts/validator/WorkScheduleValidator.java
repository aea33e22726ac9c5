/*
 * Allows deleting a work schedule only while its execution status and its task status are both
 * "1". Each record is checked on its own, and each failed condition adds a separate error.
 */
package kd.pmc.pmts.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *           【执行状态】必须是未开始状态，才能进行删除操作。
 *   【计划状态】必须是计划状态，才能进行删除操作。
 *
 */
public class WorkScheduleValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 获取执行计划所有数据包
		for (ExtendedDataEntity extend : this.dataEntities) {
			// 单据数据
			DynamicObject dyncObj = extend.getDataEntity();
			String exeStatus = dyncObj.getString("executestatus");
			// 进行未开始状态判断
			if (!exeStatus.equals("1")) {
				this.addErrorMessage(extend, ResManager.loadKDString("必须是未开始状态，才能进行删除操作。",
						"WorkScheduleValidator_0", "mmc-fmm-opplugin", new Object[0]));
			}
			// 进行计划状态的判断
			String taskStatus = dyncObj.getString("taskstatus");
			// This check runs whatever the first test found, so a record failing both gets two
			// messages.
			if (!taskStatus.equals("1")) {
				this.addErrorMessage(extend, ResManager.loadKDString("必须是计划状态，才能进行删除操作。",
						"WorkScheduleValidator_1", "mmc-fmm-opplugin", new Object[0]));
			}
		}

	}

}

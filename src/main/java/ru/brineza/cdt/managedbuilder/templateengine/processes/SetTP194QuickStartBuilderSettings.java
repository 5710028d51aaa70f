package ru.brineza.cdt.managedbuilder.templateengine.processes;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessFailureException;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Класс для настройки свойств сборки проекта при создании быстрого старта.
 * Содержит конфигурацию для компиляции и сборки проекта для процессора на 194.
 */
public class SetTP194QuickStartBuilderSettings extends ProcessRunner {
	/**
	 * Метод для настройки всех конфигураций проекта.
	 * Этот метод будет вызван при создании шаблона проекта.
	 * @param template Шаблон проекта.
	 * @param args Параметры подготовки.
	 * @param processId ID процесса.
	 * @param monitor Индикатор выполнения процесса.
	 * @throws ProcessFailureException Если возникла ошибка процесса.
	 */
	@Override
	public void process(TemplateCore template, ProcessArgument[] args, String processId, IProgressMonitor monitor)
			throws ProcessFailureException {
		// Получаем имя проекта из переданных аргументов
		String projectName = args[0].getSimpleValue();
		IProject projectHandle = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// Получаем все конфигурации сборки проекта
		IConfiguration[] configs = ManagedBuildManager.getBuildInfo(projectHandle)
				.getManagedProject().getConfigurations();

		// The builder settings and setOption results feed this flag.
		boolean modified = false;  // Флаг для отслеживания, были ли изменения

		// There is no catch, only finally. The save still runs when an exception escapes, and that
		// exception then propagates unwrapped instead of as ProcessFailureException.
		try {
			for(IConfiguration config: configs) {
				try {
					// Настраиваем основные параметры сборки
					IBuilder builder = config.getBuilder();
					// Указываем путь сборки относительно корня workspace
					builder.setBuildPath("${workspace_loc:/" + projectName + "}");
					// Разрешаем очистку сборки
					builder.setCleanBuildEnable(true);
					// Цель для инкрементальной сборки
					builder.setIncrementalBuildTarget("all");
					// Включаем управляемую сборку
					builder.setManagedBuildOn(true);
					modified = true;
					
				}
				catch(CoreException ce) {
					// Обработка ошибок при настройке билдера
					System.err.println("Ошибка при настройке билдера: " + ce.getMessage());
					ce.printStackTrace();
				}
				
				IToolChain toolchain = config.getToolChain();

				// A BuildException skips the remaining toolchain options of this configuration
				// only. Tool settings below still run.
				try {
					// Настройки архитектуры RISC-V
					modified |= setOption(config, toolchain, 
						"ilg.gnumcueclipse.managedbuild.cross.riscv.option.target.isa.base",
						"ilg.gnumcueclipse.managedbuild.cross.riscv.option.target.arch.rv32i");
					
					// |= is not short-circuit, so every setOption call still runs after modified
					// is already true.
					modified |= setOption(config, toolchain,
						"ilg.gnumcueclipse.managedbuild.cross.riscv.option.target.isa.multiply",
						true);  // Включаем умножение
					
					modified |= setOption(config, toolchain,
						"ilg.gnumcueclipse.managedbuild.cross.riscv.option.target.isa.compressed",
						true);  // Включаем сжатые инструкции
					
					modified |= setOption(config, toolchain,
						"ilg.gnumcueclipse.managedbuild.cross.riscv.option.target.abi.integer",
						"ilg.gnumcueclipse.managedbuild.cross.riscv.option.abi.integer.ilp32");
					
					// Настройки предупреждений
					modified |= setOption(config, toolchain,
						"ilg.gnumcueclipse.managedbuild.cross.riscv.option.warnings.allwarn",
						true);  // Включить все предупреждения
					
					modified |= setOption(config, toolchain,
						"ilg.gnumcueclipse.managedbuild.cross.riscv.option.warnings.extrawarn",
						true);  // Включить дополнительные предупреждения
					
				} catch (BuildException e) {
					// Обработка ошибок при настройке toolchain
					System.err.println("Ошибка при настройке toolchain: " + e.getMessage());
					e.printStackTrace();
				}
				
				// Настройка отдельных инструментов сборки
				for(ITool tool: toolchain.getTools()) {
					// The per-tool try means a failure, including a ClassCastException from a
					// mismatched value type, skips only that tool's remaining options.
					try {
						// Настройки для C++ компилятора
						if(tool.getBaseId().equals("ilg.gnumcueclipse.managedbuild.cross.riscv.tool.cpp.compiler")) {
							modified |= setOption(config, tool,
								"ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.compiler.include.paths",
								new String[] {"\"${workspace_loc:/${ProjName}/src}\""});
							
							modified |= setOption(config, tool,
								"ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.compiler.noexceptions",
								true);  // Отключаем исключения
							
							modified |= setOption(config, tool,
								"ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.compiler.nortti",
								true);  // Отключаем RTTI
						}

						else if(tool.getBaseId().equals("ilg.gnumcueclipse.managedbuild.cross.riscv.tool.c.compiler")) {
							modified |= setOption(config, tool,
								"ilg.gnumcueclipse.managedbuild.cross.riscv.option.c.compiler.include.paths",
								new String[] {"\"${workspace_loc:/${ProjName}/src}\""});
						}

						else if(tool.getBaseId().equals("ilg.gnumcueclipse.managedbuild.cross.riscv.tool.cpp.linker")) {
							modified |= setOption(config, tool,
								"ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.linker.scriptfile",
								new String[] {"\"${workspace_loc:/${ProjName}/startup/work.ld}\""});
							
							modified |= setOption(config, tool,
								"ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.linker.nostart",
								true);  // Не использовать стандартную стартовую процедуру
							
							modified |= setOption(config, tool,
								"ilg.gnumcueclipse.managedbuild.cross.riscv.option.cpp.linker.gcsections",
								true);  // Удаляем неиспользуемые секции
						}
						// Настройки для ассемблера
						else if(tool.getBaseId().equals("ilg.gnumcueclipse.managedbuild.cross.riscv.tool.assembler")) {
							modified |= setOption(config, tool,
								"ilg.gnumcueclipse.managedbuild.cross.riscv.option.assembler.usepreprocessor",
								true);  // Включаем препроцессор
						}
					} catch (Exception e) {
						System.err.println("Ошибка при настройке инструмента: " + tool.getBaseId());
						e.printStackTrace();
					}
				}
			}
		} finally {
			// Если были изменения - сохраняем их
			if (modified) {
				// This is inside finally. If saving throws, that exception replaces any one
				// already propagating.
				ManagedBuildManager.saveBuildInfo(projectHandle, true);
			}
		}
	}
	
	/**
	 * Вспомогательный метод для установки значений опций инструментов сборки.
	 * @param config Конфигурация сборки.
	 * @param holder Хранилище опций (toolchain или tool).
	 * @param optionId ID опции для настройки.
	 * @param value Значение для установки.
	 * @return true если настройка была применена, false если опция не найдена или её тип не поддерживается.
	 * @throws BuildException Если произошла ошибка при установке значения.
	 */
	private boolean setOption(IConfiguration config, IHoldsOptions holder, 
							String optionId, Object value) throws BuildException {
		// Returns false instead of throwing when the id is absent or the value type is unhandled.
		// Callers use the result only for the save flag.
		IOption option = holder.getOptionById(optionId);
		if (option == null) {
			System.err.println("Не найдена опция: " + optionId);
			return false;
		}

		// Определяем, какой тип значения нужно установить 
		switch (option.getValueType()) {
			// The value must match the option type: String for STRING and ENUMERATED, Boolean for
			// BOOLEAN, String[] for lists. Otherwise the cast throws ClassCastException. For
			// ENUMERATED the string is an enum entry id, e.g. the arch.rv32i id passed for
			// isa.base.
			case IOption.STRING:
			case IOption.ENUMERATED: {
				ManagedBuildManager.setOption(config, holder, option, (String)value);
				break;
			}
			case IOption.BOOLEAN: {
				// A null value fails here with NullPointerException when unboxed.
				ManagedBuildManager.setOption(config, holder, option, (Boolean)value);
				break;
			}
			case IOption.STRING_LIST:
			case IOption.INCLUDE_PATH: {
				ManagedBuildManager.setOption(config, holder, option, (String[])value);
				break;
			}
			default: {
				System.err.println("Неизвестный тип опции (" + 
								option.getValueType() + "): " + optionId);
				return false;
			}
		}
		// true means the value was passed to ManagedBuildManager, not that it differed from the
		// old value.
		return true;
	}
}

package io.velradex.onpremise.agents.commons.instrument.utils;

import io.velradex.dependencies.lombok.experimental.UtilityClass;

@UtilityClass
public final class AsmConstants
{
	public final int ASM_VERSION = 589824;
}

package io.velradex.onpremise.agents.commons.instrument.utils;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class AsmConstants
{
	public final int ASM_VERSION = 589824;
}

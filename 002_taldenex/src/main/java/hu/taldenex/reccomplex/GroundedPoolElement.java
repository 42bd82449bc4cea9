/*
 * Extends the single-template jigsaw pool element with one extra serialized integer that replaces
 * the inherited ground level delta. The element reports the type held in VillageContent.GROUNDED.
 */
package hu.taldenex.reccomplex;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class GroundedPoolElement extends SinglePoolElement {
	/**
	 * Reuses the parent's template, processor, projection and liquid codecs, so encoded data has
	 * the same shape plus ground_level_delta. That field has no default and must lie between 0 and
	 * 128 inclusive, or decoding fails.
	 */
	public static final MapCodec<GroundedPoolElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
			.group(SinglePoolElement.templateCodec(), SinglePoolElement.processorsCodec(),
					SinglePoolElement.projectionCodec(), SinglePoolElement.overrideLiquidSettingsCodec(),
					Codec.intRange(0, 128).fieldOf("ground_level_delta")
							.forGetter(element -> element.groundLevelDelta))
			.apply(instance, GroundedPoolElement::new));

	private final int groundLevelDelta;

	/**
	 * Private, so instances come only from decoding through CODEC.
	 */
	private GroundedPoolElement(Either<Identifier, StructureTemplate> template, Holder<StructureProcessorList> processors,
			StructureTemplatePool.Projection projection, Optional<LiquidSettings> override, int delta) {
		super(template, processors, projection, override);
		groundLevelDelta = delta;
	}

	@Override
	public int getGroundLevelDelta() {
		return groundLevelDelta;
	}

	@Override
	public StructurePoolElementType<?> getType() {
		return VillageContent.GROUNDED.get();
	}
}

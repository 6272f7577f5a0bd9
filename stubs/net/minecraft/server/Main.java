// Stand-in for the game's server start with Forge. Arguments: <mod jar> <data pack folder> <mod ids,
// comma-separated> <houses per village> <seed> <house pool>...; it lays out and prints a village per pool.
package net.minecraft.server;

import com.google.gson.*;
import com.mojang.datafixers.util.Pair;

import dev.worldgen.lithostitched.worldgen.structure.AlternateJigsawGenerator;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.jar.*;
import java.util.regex.*;
import java.util.stream.Stream;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.*;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

public class Main {
    public static void main(String[] args) throws Exception {
        new ModList(Set.of(args[2].split(",")));
        MinecraftServer server = createServer(Path.of(args[1]));
        ServerAboutToStartEvent event = new ServerAboutToStartEvent(server);
        for (Method listener : loadMod(Path.of(args[0])))
            if (listener.getParameterTypes()[0].isInstance(event)) listener.invoke(null, event);

        RandomSource random = RandomSource.m_216327_(Long.parseLong(args[4]));
        for (int village = 5; village < args.length; village++) {
            String[] id = args[village].split(":", 2);
            StructureTemplatePool pool = server.m_206579_().m_175515_(Registries.f_256948_)
                    .m_7745_(ResourceLocation.fromNamespaceAndPath(id[0], id[1]));
            List<PoolElementStructurePiece> pieces = new ArrayList<>();
            // CTOV's villages are laid out by Lithostitched's generator, others by vanilla's.
            Consumer<StructureTemplatePool> generator = id[0].equals("ctov")
                    ? new AlternateJigsawGenerator.StructurePoolGenerator(pieces, random)::findValidChildPiece
                    : new JigsawPlacement.Placer(pieces, random)::m_227264_;
            for (int house = 0; house < Integer.parseInt(args[3]); house++) generator.accept(pool);
            System.out.println("village " + args[village] + ": "
                    + String.join(", ", pieces.stream().map(piece -> piece.m_209918_().toString()).toList()));
        }
    }

    /** A server with the data pack's template pools and the processor list minecraft:empty. */
    public static MinecraftServer createServer(Path dataPack) throws IOException {
        MappedRegistry<StructureProcessorList> processors = new MappedRegistry<>();
        processors.register(ResourceLocation.fromNamespaceAndPath("minecraft", "empty"), new StructureProcessorList());
        MappedRegistry<StructureTemplatePool> pools = new MappedRegistry<>();
        Path data = dataPack.resolve("data");
        Pattern poolFile = Pattern.compile("([^/]+)/worldgen/template_pool/(.+)\\.json");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher id = poolFile.matcher(data.relativize(file).toString().replace('\\', '/'));
                if (!id.matches()) continue;
                List<Pair<StructurePoolElement, Integer>> templates = new ArrayList<>();
                for (JsonElement entry : new JsonParser().parse(Files.readString(file)).getAsJsonObject().getAsJsonArray("elements")) {
                    JsonObject element = entry.getAsJsonObject().getAsJsonObject("element");
                    templates.add(Pair.of(StructurePoolElement.m_210531_(element.get("location").getAsString(), null)
                            .apply(StructureTemplatePool.Projection.valueOf(element.get("projection").getAsString().toUpperCase())),
                            entry.getAsJsonObject().get("weight").getAsInt()));
                }
                pools.register(ResourceLocation.fromNamespaceAndPath(id.group(1), id.group(2)),
                        new StructureTemplatePool(List.copyOf(templates)));
            }
        }
        return new MinecraftServer(Map.of(Registries.f_256948_, pools, Registries.f_257011_, processors));
    }

    /** Constructs the jar's @Mod class; returns the listeners of its FORGE-bus subscribers. */
    private static List<Method> loadMod(Path jar) throws Exception {
        List<Method> forgeBus = new ArrayList<>();
        try (JarFile file = new JarFile(jar.toFile())) {
            Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"")
                    .matcher(new String(file.getInputStream(file.getEntry("META-INF/mods.toml")).readAllBytes()));
            modId.find();
            for (JarEntry entry : Collections.list(file.entries())) {
                // Only classes whose bytes name Forge's Mod annotations are loaded, so mixins never are.
                if (!entry.getName().endsWith(".class")
                        || !new String(file.getInputStream(entry).readAllBytes()).contains("Lnet/minecraftforge/fml/common/Mod")) continue;
                Class<?> type = Class.forName(entry.getName().replace('/', '.').replace(".class", ""), true, Main.class.getClassLoader());
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId.group(1))) type.getDeclaredConstructor().newInstance();
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber != null && subscriber.modid().equals(modId.group(1))
                        && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE)
                    for (Method method : type.getMethods()) if (method.isAnnotationPresent(SubscribeEvent.class)) forgeBus.add(method);
            }
        }
        return forgeBus;
    }
}

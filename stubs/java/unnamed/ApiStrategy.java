// Stand-in for the support library's per-platform notification implementations among which
// ServiceLocator chooses.
package unnamed;

abstract class ApiStrategy {
}

final class ApiStrategyV23 extends ApiStrategy {
}

final class ApiStrategyV21 extends ApiStrategy {
}

final class ApiStrategyV20 extends ApiStrategy {
}

final class ApiStrategyV19 extends ApiStrategy {
}

final class ApiStrategyV16 extends ApiStrategy {
}

final class ApiStrategyV14 extends ApiStrategy {
}

final class ApiStrategyV11 extends ApiStrategy {
}

final class ApiStrategyV9 extends ApiStrategy {
}

final class ApiStrategyLegacy extends ApiStrategy {
}

package app.dependencies

interface AppDependencies {
    class PageSettings
}

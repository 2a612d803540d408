// Stands in for a media library's container-format extractor type, under a name no registry serves.
package parsers

interface Extractor

# The Ruby side of the RubyGems add-on (RubyHelper): reads .gem files and their specifications with RubyGems, and
# writes the indexes and answers that the gem and bundler clients read (Marshal 4.8).
require 'rubygems'
require 'rubygems/package'
require 'zlib'

# The tuples RubyHelper hands over are Java objects with public fields.
Java::OrgTalletoAddonGemsModel::NameVersionPlatformTuple.class_eval do
  field_reader :name, :version, :platform
end
Java::OrgTalletoAddonGemsModel::NameVersionPlatformRequirementsTuple.class_eval do
  field_reader :requirements
end

class GemsHelper
  # "name,version,platform" of the gem file
  def name_version_platform(gem_path)
    spec = spec_of(gem_path)
    "#{spec.name},#{spec.version},#{spec.platform}"
  end

  def get_licenses(gem_path)
    spec_of(gem_path).licenses
  end

  # Writes specs.4.8.gz, latest_specs.4.8.gz and prerelease_specs.4.8.gz into the folder: the Marshal of the
  # [name, Gem::Version, platform] entries, not yet compressed (the caller compresses them).
  def reindex(tuples, dir)
    entries = tuples.map { |t| nvp_to_ruby(t) }
    released, prerelease = entries.partition { |e| !e[1].prerelease? }
    released.sort!
    prerelease.sort!
    latest = released.group_by { |e| [e[0], e[2]] }.values.map { |group| group.max_by { |e| e[1] } }.sort
    write_marshal(File.join(dir, 'specs.4.8.gz'), released)
    write_marshal(File.join(dir, 'latest_specs.4.8.gz'), latest)
    write_marshal(File.join(dir, 'prerelease_specs.4.8.gz'), prerelease)
    nil
  end

  # Writes the quick index specification of the gem (NAME-VERSION.gemspec.rz): the deflated Marshal of its
  # Gem::Specification. The dependencies keep their requirement also under its legacy name, @version_requirements,
  # which older clients and the specification reader look for.
  def gemspec_rz(gem_path, dest_path)
    spec = spec_of(gem_path)
    spec.abbreviate
    spec.sanitize
    spec.dependencies.each { |dep| dep.instance_variable_set(:@version_requirements, dep.requirement) }
    File.binwrite(dest_path, Zlib::Deflate.deflate(Marshal.dump(spec)))
    nil
  end

  # The Marshal of the bundler dependency API's answer for the tuples (requirements: "dep req, req; dep2 req").
  def build_dependencies_result(tuples)
    result = tuples.map do |t|
      deps = (t.requirements || '').split('; ').reject(&:empty?).map do |dep|
        name, req = dep.split(' ', 2)
        [name, req || '>= 0']
      end
      { :name => t.name, :number => t.version, :platform => (t.platform || 'ruby'), :dependencies => deps }
    end
    Marshal.dump(result).to_java_bytes
  end

  # The Marshal of the runtime dependencies ([name, requirement]) of a quick index specification.
  def get_dependencies(gemspec_rz_path)
    spec = load_rz(gemspec_rz_path)
    Marshal.dump(spec.runtime_dependencies.map { |dep| [dep.name, dep.requirement.to_s] }).to_java_bytes
  end

  # The gem's runtime dependencies as "name requirement" joined by "; " (e.g. "rack >= 1.0, < 3; json ~> 2.0").
  def get_gemfile_dependencies(gem_path)
    spec_of(gem_path).runtime_dependencies.map { |dep| "#{dep.name} #{dep.requirement}" }.join('; ')
  end

  def get_required_ruby_version(gemspec_rz_path)
    load_rz(gemspec_rz_path).required_ruby_version
  end

  def get_required_rubygems_version(gemspec_rz_path)
    load_rz(gemspec_rz_path).required_rubygems_version
  end

  # [name, Gem::Version, platform] of a tuple, as the specs indexes hold it
  def nvp_to_ruby(tuple)
    [tuple.name.to_s, Gem::Version.new(tuple.version.to_s), (tuple.platform || 'ruby').to_s]
  end

  private

  def spec_of(gem_path)
    Gem::Package.new(gem_path).spec
  end

  def load_rz(gemspec_rz_path)
    Marshal.load(Zlib::Inflate.inflate(File.binread(gemspec_rz_path)))
  end

  def write_marshal(path, object)
    File.binwrite(path, Marshal.dump(object))
  end
end

GemsHelper
